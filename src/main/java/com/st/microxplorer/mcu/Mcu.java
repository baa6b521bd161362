package com.st.microxplorer.mcu;

import com.st.microxplorer.mcu.memorymap.IHwResourcesManager;
import com.st.microxplorer.mcu.memorymap.MemoryRegion;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * An MCU of the data: its core, contexts, IPs, memories and MPU, which it serves as the hardware
 * resources manager of the memory map.
 */
public class Mcu implements IHwResourcesManager {

    private String mName = "";
    private String mCore = "";
    private int mNbMpuRegions = 0;
    private int mNbMpuSubRegions = 0;
    private List<Context> mContexts = new ArrayList<Context>();
    private Map<String, IP> mIPs = new LinkedHashMap<String, IP>();
    private List<MemoryRegion> mMemories = new ArrayList<MemoryRegion>();
    private List<IP> mBspIp = new ArrayList<IP>();

    /**
     * The MCU of no project: an empty name and no IP.
     */
    public Mcu() {
    }

    /**
     * @param mcuElement Mcu element of the data
     */
    public Mcu(Element mcuElement) {
	mName = mcuElement.getAttribute("RefName");
	mCore = mcuElement.getAttribute("Core");
	mNbMpuRegions = Integer.parseInt(mcuElement.getAttribute("MpuRegions"));
	mNbMpuSubRegions = Integer.parseInt(mcuElement.getAttribute("MpuSubRegions"));
	NodeList nodes = mcuElement.getElementsByTagName("Context");
	for (int i = 0; i < nodes.getLength(); i++) {
	    mContexts.add(new Context(((Element) nodes.item(i)).getAttribute("Name")));
	}
	nodes = mcuElement.getElementsByTagName("IP");
	for (int i = 0; i < nodes.getLength(); i++) {
	    IP ip = new IP((Element) nodes.item(i), mContexts);
	    mIPs.put(ip.getName(), ip);
	}
	nodes = mcuElement.getElementsByTagName("Memory");
	for (int i = 0; i < nodes.getLength(); i++) {
	    Element mem = (Element) nodes.item(i);
	    mMemories.add(new MemoryRegion(Long.decode(mem.getAttribute("Start")),
		    Long.decode(mem.getAttribute("Size")), mem.getAttribute("Access"),
		    Boolean.parseBoolean(mem.getAttribute("External")), Long.decode(mem.getAttribute("Physical"))));
	}
    }

    public String getName() {
	return mName;
    }

    public String getCore() {
	return mCore;
    }

    public List<Context> getContexts() {
	return mContexts;
    }

    public IP getIP(String name) {
	return mIPs.get(name);
    }

    /**
     * @return the BSP IPs of the board the MCU is used on; empty for an MCU project
     */
    public List<IP> getBspIp() {
	return mBspIp;
    }

    @Override
    public int getTotalNbMpuRegions(String core) {
	return mCore.equals(core) ? mNbMpuRegions : 0;
    }

    @Override
    public int getNbSubRegions(String core) {
	return mCore.equals(core) ? mNbMpuSubRegions : 0;
    }

    @Override
    public MemoryRegion getMemoryRegion(long addr) {
	for (MemoryRegion memory : mMemories) {
	    if (addr >= memory.getStart() && addr < memory.getStart() + memory.getSize()) {
		return memory;
	    }
	}
	return null;
    }
}
