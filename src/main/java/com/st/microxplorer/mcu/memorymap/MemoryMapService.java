package com.st.microxplorer.mcu.memorymap;

import com.st.microxplorer.mcu.Context;
import com.st.microxplorer.mcu.Mcu;
import com.st.microxplorer.mxsystem.MxSystem;
import com.st.microxplorer.util.GuiChangeEvents;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Memory map of an MCU: the application regions that the memory management tool adds, removes and
 * updates, and the MPU regions that protect them. Each change is saved first, and restored when it
 * fails.
 */
public class MemoryMapService implements IMemoryMapService {

    final static Logger log = LogManager.getLogger(MemoryMapService.class.getName());

    private Mcu mMcu;
    private MPUBuilder mMpuBuilder;
    private boolean mMMTConfigApplied = false;
    /** application regions by start address, with their attributes */
    private Map<Long, MPUBuilder.MpuRegion> mAppRegions = new TreeMap<Long, MPUBuilder.MpuRegion>();

    /**
     * Creates the MPU builder of the MCU's core, and initializes it.
     */
    public MemoryMapService(Mcu mcu) {
	mMcu = mcu;
	if (mcu.getCore().contains("Cortex-M7")) {
	    mMpuBuilder = new MPUBuilderARMV7M(mcu, mcu, this);
	    mMpuBuilder.mMemMapIp = mcu.getIP("MEMORYMAP");
	    if (!mMpuBuilder.init()) {
		log.error("Cannot initialize the MPU of " + mcu.getName());
	    }
	}
    }

    @Override
    public List<Context> getSupportedContext() {
	return mMcu.getContexts();
    }

    @Override
    public boolean getMMTConfigApplied() {
	return mMMTConfigApplied;
    }

    /**
     * Adds an application region, with the default attributes of its memory.
     */
    public boolean addAppRegion(long startAddr, long size, String contextName) {
	if (mMpuBuilder == null) {
	    return noMpu();
	}
	mMpuBuilder.mMemoryMapStartAddr = startAddr;
	mMpuBuilder.mMemoryMapSize = size;
	mMpuBuilder.mMemoryMapContextName = contextName.toUpperCase();
	if (!change(mMpuBuilder::onAddAppRegion)) {
	    return false;
	}
	mAppRegions.put(startAddr, getAppRegion());
	return true;
    }

    public boolean removeAppRegion(long startAddr) {
	if (!setAppRegion(startAddr) || !change(mMpuBuilder::onRemoveAppRegion)) {
	    return false;
	}
	mAppRegions.remove(startAddr);
	return true;
    }

    /**
     * @param paramName AP, XN, Shareability, Cacheability, WritePolicy, ReadAllocate or WriteAllocate
     * @param value name of a constant of the attribute's enum in MPUBuilder
     */
    public boolean updateAppRegion(long startAddr, String paramName, String value) {
	if (!setAppRegion(startAddr) || !change(() -> mMpuBuilder.onUpdateAppRegion(paramName, value))) {
	    return false;
	}
	mAppRegions.put(startAddr, getAppRegion());
	return true;
    }

    /**
     * Gives the MPU IPs to the memory management tool, which writes their parameters, or gives them
     * back.
     */
    public boolean setMMTConfigApplied(boolean applied) {
	if (mMpuBuilder == null) {
	    return noMpu();
	}
	boolean previous = mMMTConfigApplied;
	mMMTConfigApplied = applied;
	if (!change(() -> mMpuBuilder.onSetMMTConfigApplied(applied))) {
	    mMMTConfigApplied = previous;
	    return false;
	}
	return true;
    }

    /**
     * @return the message of the last change that failed, "" when there is none
     */
    public String getErrorMsg() {
	return (mMpuBuilder == null) ? "No MPU for the core " + mMcu.getCore() : mMpuBuilder.getPublicErrorMsg();
    }

    public void deInit() {
	if (mMpuBuilder != null) {
	    mMpuBuilder.deInit();
	}
    }

    /**
     * Tells the IP views that the IP has changed.
     */
    public void refreshMMTControlIP(String ipName) {
	MxSystem.MxFirePropertyChange(GuiChangeEvents.EVENT_GUI_REFRESH_IPS_STATE, null, ipName);
    }

    private boolean change(BooleanSupplier operation) {
	mMpuBuilder.save();
	if (operation.getAsBoolean()) {
	    return true;
	}
	if (mMpuBuilder.mIsInitialized) {
	    mMpuBuilder.restore();
	}
	return false;
    }

    private boolean noMpu() {
	log.error(getErrorMsg());
	return false;
    }

    /**
     * Hands the builder the application region that starts at the address, with its attributes.
     */
    private boolean setAppRegion(long startAddr) {
	MPUBuilder.MpuRegion appReg = mAppRegions.get(startAddr);
	if (mMpuBuilder == null || appReg == null) {
	    log.error("No application region at 0x" + Long.toHexString(startAddr));
	    return false;
	}
	mMpuBuilder.mMemoryMapStartAddr = appReg.mStartAddr;
	mMpuBuilder.mMemoryMapSize = appReg.mExclusiveEndAddr - appReg.mStartAddr;
	mMpuBuilder.mMemoryMapAP = appReg.mAP;
	mMpuBuilder.mMemoryMapXN = appReg.mXN;
	mMpuBuilder.mMemoryMapShareability = appReg.mShareability;
	mMpuBuilder.mMemoryMapCacheability = appReg.mCacheability;
	mMpuBuilder.mMemoryMapWritePolicy = appReg.mWritePolicy;
	mMpuBuilder.mMemoryMapRAllocate = appReg.mReadAllocate;
	mMpuBuilder.mMemoryMapWAllocate = appReg.mWriteAllocate;
	mMpuBuilder.mMemoryMapContextName = appReg.mContext;
	return true;
    }

    /**
     * @return the application region that the builder handles, with its attributes
     */
    private MPUBuilder.MpuRegion getAppRegion() {
	return new MPUBuilder.MpuRegion(mMpuBuilder.mMemoryMapStartAddr,
		mMpuBuilder.mMemoryMapStartAddr + mMpuBuilder.mMemoryMapSize, mMpuBuilder.mMemoryMapAP,
		mMpuBuilder.mMemoryMapXN, mMpuBuilder.mMemoryMapShareability, mMpuBuilder.mMemoryMapCacheability,
		mMpuBuilder.mMemoryMapWritePolicy, mMpuBuilder.mMemoryMapRAllocate, mMpuBuilder.mMemoryMapWAllocate,
		mMpuBuilder.mMemoryMapTransient, mMpuBuilder.mMemoryMapContextName);
    }
}
