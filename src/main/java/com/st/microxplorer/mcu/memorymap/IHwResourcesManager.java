package com.st.microxplorer.mcu.memorymap;

/**
 * The hardware resources that the memory map is built on: memories and MPU of a core.
 */
public interface IHwResourcesManager {

    int getTotalNbMpuRegions(String core);

    int getNbSubRegions(String core);

    /**
     * @return the memory holding the address, or null
     */
    MemoryRegion getMemoryRegion(long addr);
}
