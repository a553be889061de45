/*
 * A stored object keyed by its string id; it is Serializable so it can be written as bytes.
 */
package kd.bos.flydb.server.session2.storage;

import java.io.Serializable;

public interface Entity extends Serializable {
	String getId();
}
