/*
 * Holds one device address and a flag that tells whether its group configuration is finished. The
 * pool, the task's handler and its GATT callback read and set this flag.
 */
package app.ble.group;

import java.util.concurrent.atomic.AtomicBoolean;

public class ConfigEntry
{
    private final String configAddress;
    /**
     * A new entry starts as not configured.
     */
    private AtomicBoolean configured = new AtomicBoolean();

    public ConfigEntry(String configAddress)
    {
        this.configAddress = configAddress;
        this.configured.lazySet(false);
    }

    public String getConfigAddress()
    {
        return configAddress;
    }

    public boolean isConfigured()
    {
        return this.configured.get();
    }

    public void setConfigured(boolean configured)
    {
        this.configured.set(configured);
    }

    @Override
    public String toString()
    {
        return "configAddress = " + configAddress + ", config = " + configured.get();
    }
}
