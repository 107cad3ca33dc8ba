/*
 * Tracks which device addresses still need a group configuration and picks the next one to handle.
 * Entries added with addConfig are handed out in case-insensitive address order until each is
 * marked configured. The device the mesh is connected through is pulled out of the map and kept
 * apart, so it is always handed out after every other pending address.
 */
package app.ble.group;

import com.ti.ble.model.BleDeviceStore;
import util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ConfigAddressPool
{
    /**
     * Keyed by address, so adding the same address again replaces the earlier entry.
     */
    private Map<String, ConfigEntry> configMap = new HashMap<String, ConfigEntry>();
    /**
     * Entry for the device the mesh is connected through, or null. setConnectedDevice resets it.
     */
    private ConfigEntry connectedConfig = null;

    public ConfigAddressPool()
    {
        configMap.clear();
    }

    /**
     * Sorts a copy of the map's values on every call, so the same pending entry keeps coming back
     * until it is marked configured. Example: pending "B1" and "a2" gives "a2" first. Returns null
     * once everything is configured.
     */
    protected ConfigEntry nextPendingConfig()
    {
        List<ConfigEntry> values = new ArrayList<ConfigEntry>(configMap.values());
        
        Collections.sort(values, new Comparator<ConfigEntry>()
        {

			@Override
			public int compare(ConfigEntry object1, ConfigEntry object2) {
				return object1.getConfigAddress().compareToIgnoreCase(object2.getConfigAddress());
			}
        	
        });
        Iterator<ConfigEntry> iterator = values.iterator();
        while(iterator.hasNext())
        {
            ConfigEntry ce = iterator.next();
            Logger.log("hhhh configAddress = " + ce);
            if(!ce.isConfigured())
            {
                return ce;
            }
        }

        // The connected device is checked only after the loop, so it is configured last.
        if(connectedConfig != null && connectedConfig.getConfigAddress() != null && !connectedConfig.isConfigured())
        {
            return connectedConfig;
        }

        return null;
    }

    public void addConfig(String bleAddress, ConfigEntry configEntry)
    {
        configMap.put(bleAddress, configEntry);
    }

    /**
     * Returns true only when this call changes an entry from pending to configured. A repeated
     * acknowledgement for the same address returns false.
     */
    protected boolean markConfigured(String bleAddress)
    {
        if(bleAddress == null)
        {
            return false;
        }

        boolean contains = false;
        Logger.log("connectedConfigAddress = " + connectedConfig);
        if(connectedConfig != null && connectedConfig.getConfigAddress() != null && connectedConfig.getConfigAddress().equals(bleAddress) && !connectedConfig.isConfigured())
        {
            connectedConfig.setConfigured(true);
            return true;
        }

        for(ConfigEntry configAddress : configMap.values())
        {
            if(configAddress.getConfigAddress().equals(bleAddress))
            {
                if(!configAddress.isConfigured())
                {
                    configAddress.setConfigured(true);
                    contains = true;
                }
                // Stops at the first matching address, even when that entry was already
                // configured.
                break;
            }
        }

        return contains;
    }

    /**
     * Clears the connected entry first, so a null address, a null store or an address missing from
     * the store leaves none. On success the address leaves the map and comes back as a fresh
     * pending entry. An earlier connected entry is dropped and not put back in the map.
     */
    protected void setConnectedDevice(String bleAddress, BleDeviceStore storeGroup)
    {
        connectedConfig = null;
        if(bleAddress == null)
        {
            return;
        }

        if(storeGroup == null)
        {
            return;
        }

        if(storeGroup.getDevice(bleAddress) == null)
        {
            return;
        }

        configMap.remove(bleAddress);
        connectedConfig = new ConfigEntry(bleAddress);
    }
}
