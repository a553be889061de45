package kd.bos.flydb.common.config;

/**
 * Typed access to option values kept as strings. A missing value falls back to the option's
 * default; setting null removes the value.
 */
public abstract class Configuration {

    /**
     * The stored value, or null when this configuration holds none.
     */
    public abstract String getValue(String key);

    public abstract void setValue(String key, String value);

    public String getString(Option option) {
        String value = getValue(option.key());
        // Example: with no stored value and default "600" this gives "600"; with neither, it gives
        // null.
        return value != null ? value : option.defaultValue();
    }

    public void setString(Option option, String value) {
        setValue(option.key(), value);
    }

    /**
     * Never null: an option with neither value nor default gives "".
     */
    public String getAsString(Option option) {
        String value = getString(option);
        return value != null ? value : "";
    }

    public int getInt(Option option) {
        // Throws NumberFormatException when the value is not an int, or when there is neither a
        // value nor a default.
        return Integer.parseInt(getString(option));
    }

    public void setInt(Option option, int value) {
        setValue(option.key(), String.valueOf(value));
    }

    public long getLong(Option option) {
        return Long.parseLong(getString(option));
    }

    public void setLong(Option option, long value) {
        setValue(option.key(), String.valueOf(value));
    }

    public void copyOption(Option option, Configuration from) {
        // Copies the effective value, default included; a source with neither removes the value
        // here.
        setValue(option.key(), from.getString(option));
    }
}
