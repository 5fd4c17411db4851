package com.valviTec.filterbuilder.filter;

import java.util.HashMap;

/**
 * Maps a name to a address.
 * The addresses are equal to the channel names.
 */
public final class AddressTable
{
    /**
     * Reverse lookup from address to name. setAddress keeps it in step with addressTable, and both
     * maps are static, so they are shared by every caller.
     */
    private static HashMap<String, String> nameTable = new HashMap<String, String>();
    private static HashMap<String, String> addressTable = new HashMap<String, String>();

    private AddressTable()
    {
    }

    /**
     * Get the address for a filter.
     * @param name
     */
    public static String getAddress(String name)
    {
        return addressTable.get(name);
    }

    /**
     * Get the filter name for address.
     * @param address
     */
    public static String getName(String address)
    {
        return nameTable.get(address);
    }

    /**
     * Add a address for a filter name.
     * @param name
     * @param address
     */
    public static void setAddress(String name, String address)
    {
        // A name set again with a new address no longer maps its old address back to it.
        nameTable.remove(addressTable.get(name), name);
        nameTable.put(address, name); // Create a reverse address table
        addressTable.put(name, address);
        System.out.println("Address of " + name + " is " + address);
    }
}
