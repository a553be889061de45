package kd.bos.flydb.common.config;

/**
 * A named setting; a configuration that holds no value for it falls back to defaultValue().
 */
public interface Option {

    String key();

    /**
     * May be null; getString then returns null when no value is stored.
     */
    String defaultValue();

}
