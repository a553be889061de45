// Stand-in for the SQL engine's hook: gives the executor of a statement the engine hands on.
package kd.bos.flydb.core;

import kd.bos.flydb.core.interpreter.Executor;

public interface ExecutorSupplier {

    Executor get(ExecuteParams params);
}
