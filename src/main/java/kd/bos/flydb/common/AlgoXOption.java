package kd.bos.flydb.common;

import kd.bos.flydb.common.config.Option;

/**
 * Options handed to the engine's algox runtime; the engine defines none yet.
 */
public enum AlgoXOption implements Option {
    /**
     * The lone semicolon ends an empty constant list; new constants go before it.
     */
    ;

    @Override
    public String key() {
        return name();
    }

    @Override
    public String defaultValue() {
        return null;
    }
}
