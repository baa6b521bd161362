package com.st.microxplorer.mcu.memorymap;

import com.st.microxplorer.mcu.IP;
import com.st.microxplorer.mcu.Mcu;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base of the MPU builders: turns the application regions of the memory map into MPU regions, and
 * writes them into the MPU IP of the core.
 */
public abstract class MPUBuilder {

    /**
     * Object LOGGER
     */
    final static Logger log = LogManager.getLogger(MPUBuilder.class.getName());

    /** access permission */
    public enum AP {
	NoAccess, PrivRW, PrivRW_UnprivRO, FullAccess, PrivRO, PrivRO_UnprivRO
    }

    /** execute never */
    public enum XN {
	Y, N
    }

    public enum Shareability {
	Shareable, NonShareable
    }

    /** write-through or write-back with read (and write) allocate, non-cacheable, device, or advanced */
    public enum Cacheability {
	WTRA, WBRAWA, NonCacheable, Device_NGNRE, Advanced
    }

    public enum WritePolicy {
	NA, WT, WB
    }

    public enum ReadAllocate {
	Y, N
    }

    public enum WriteAllocate {
	Y, N
    }

    public enum Transient {
	N, Y
    }

    public enum TEX {
	LEVEL0, LEVEL1, LEVEL2
    }

    public enum Cacheable {
	Y, N
    }

    public enum Bufferable {
	Y, N
    }

    /** MPU region sizes, in increasing size */
    public enum Size {
	S32B, S64B, S128B, S256B, S512B, S1KB, S2KB, S4KB, S8KB, S16KB, S32KB, S64KB, S128KB, S256KB, S512KB, S1MB,
	S2MB, S4MB, S8MB, S16MB, S32MB, S64MB, S128MB, S256MB, S512MB, S1GB, S2GB, S4GB
    }

    protected static final AP DEFAULT_AP = AP.FullAccess;
    protected static final Shareability DEFAULT_SHAREABILITY = Shareability.NonShareable;
    protected static final WritePolicy DEFAULT_WRITE_POLICY = WritePolicy.WB;
    protected static final ReadAllocate DEFAULT_R_ALLOCATE = ReadAllocate.Y;
    protected static final WriteAllocate DEFAULT_W_ALLOCATE = WriteAllocate.N;

    // parameter values, indexed by size index or by enum ordinal
    protected static final String[] MPU_PARAM_SIZE_PossibleValues = Arrays.stream(Size.values())
	    .map(size -> "MPU_REGION_SIZE_" + size.name().substring(1)).toArray(String[]::new);
    protected static final String[] MPU_PARAM_AP_V7_PossibleValues = { "MPU_REGION_NO_ACCESS", "MPU_REGION_PRIV_RW",
	    "MPU_REGION_PRIV_RW_URO", "MPU_REGION_FULL_ACCESS", "MPU_REGION_PRIV_RO", "MPU_REGION_PRIV_RO_URO" };
    protected static final String[] MPU_PARAM_XN_PossibleValues = { "MPU_INSTRUCTION_ACCESS_DISABLE",
	    "MPU_INSTRUCTION_ACCESS_ENABLE" };
    protected static final String[] MPU_PARAM_SH_V7_PossibleValues = { "MPU_ACCESS_SHAREABLE",
	    "MPU_ACCESS_NOT_SHAREABLE" };
    protected static final String[] MPU_PARAM_TEX_PossibleValues = { "MPU_TEX_LEVEL0", "MPU_TEX_LEVEL1",
	    "MPU_TEX_LEVEL2" };
    protected static final String[] MPU_PARAM_Cacheable_PossibleValues = { "MPU_ACCESS_CACHEABLE",
	    "MPU_ACCESS_NOT_CACHEABLE" };
    protected static final String[] MPU_PARAM_Bufferable_PossibleValues = { "MPU_ACCESS_BUFFERABLE",
	    "MPU_ACCESS_NOT_BUFFERABLE" };

    protected IHwResourcesManager mHrm;
    protected IMemoryMapService mService;
    protected Mcu mMcu;
    protected boolean mIsInitialized = false;
    /** MPU regions without alignment, by upper-case context name */
    protected Map<String, List<MpuRegion>> mListOfMpuRegsMap = new TreeMap<String, List<MpuRegion>>();
    /** IP holding the attributes of the application regions */
    protected IP mMemMapIp;
    protected Size[] mSizeValues = Size.values();

    // the application region being handled
    protected long mMemoryMapStartAddr;
    protected long mMemoryMapSize;
    protected AP mMemoryMapAP = DEFAULT_AP;
    protected XN mMemoryMapXN = XN.N;
    protected Shareability mMemoryMapShareability = DEFAULT_SHAREABILITY;
    protected Cacheability mMemoryMapCacheability = Cacheability.NonCacheable;
    protected WritePolicy mMemoryMapWritePolicy = WritePolicy.NA;
    protected ReadAllocate mMemoryMapRAllocate = DEFAULT_R_ALLOCATE;
    protected WriteAllocate mMemoryMapWAllocate = DEFAULT_W_ALLOCATE;
    protected Transient mMemoryMapTransient = Transient.N;
    protected String mMemoryMapContextName = "";
    protected boolean mReplayOnGoing = false;
    protected boolean mUpdateAddrOngoing = false;
    protected boolean mUpdateSizeOngoing = false;

    private String mPublicErrorMsg = "";

    /**
     * An MPU region, with the application regions it covers (start -> inclusive end).
     */
    public static class MpuRegion {
	protected long mStartAddr;
	protected long mExclusiveEndAddr;
	protected AP mAP;
	protected XN mXN;
	protected Shareability mShareability;
	protected Cacheability mCacheability;
	protected WritePolicy mWritePolicy;
	protected ReadAllocate mReadAllocate;
	protected WriteAllocate mWriteAllocate;
	protected Transient mTransient;
	protected String mContext;
	protected Map<Long, Long> mListOfAppRegs = new TreeMap<Long, Long>();

	public MpuRegion(long startAddr, long exclusiveEndAddr, AP ap, XN xn, Shareability sh, Cacheability cache,
		String context) {
	    this(startAddr, exclusiveEndAddr, ap, xn, sh, cache, WritePolicy.NA, DEFAULT_R_ALLOCATE, DEFAULT_W_ALLOCATE,
		    Transient.N, context);
	}

	public MpuRegion(long startAddr, long exclusiveEndAddr, AP ap, XN xn, Shareability sh, Cacheability cache,
		WritePolicy writePolicy, ReadAllocate rAlloc, WriteAllocate wAlloc, Transient trans, String context) {
	    mStartAddr = startAddr;
	    mExclusiveEndAddr = exclusiveEndAddr;
	    mAP = ap;
	    mXN = xn;
	    mShareability = sh;
	    mCacheability = cache;
	    mWritePolicy = writePolicy;
	    mReadAllocate = rAlloc;
	    mWriteAllocate = wAlloc;
	    mTransient = trans;
	    mContext = context;
	    mListOfAppRegs.put(startAddr, exclusiveEndAddr - 1);
	}

	public MpuRegion(MpuRegion reg) {
	    this(reg.mStartAddr, reg.mExclusiveEndAddr, reg.mAP, reg.mXN, reg.mShareability, reg.mCacheability,
		    reg.mWritePolicy, reg.mReadAllocate, reg.mWriteAllocate, reg.mTransient, reg.mContext);
	    mListOfAppRegs = new TreeMap<Long, Long>(reg.mListOfAppRegs);
	}

	/**
	 * @return true when both regions have the same context and attributes; the write policy and
	 *         allocations count for Advanced cacheability only
	 */
	public boolean hasSameAttributes(MpuRegion reg) {
	    boolean same = mAP == reg.mAP && mXN == reg.mXN && mShareability == reg.mShareability
		    && mCacheability == reg.mCacheability && mContext.equals(reg.mContext);
	    if (same && mCacheability == Cacheability.Advanced) {
		same = mWritePolicy == reg.mWritePolicy && mReadAllocate == reg.mReadAllocate
			&& mWriteAllocate == reg.mWriteAllocate && mTransient == reg.mTransient;
	    }
	    return same;
	}

	@Override
	public String toString() {
	    return String.format("[0x%08X-0x%08X[ AP=%s XN=%s %s %s %s/%s/%s %s app regions %s", mStartAddr,
		    mExclusiveEndAddr, mAP, mXN, mShareability, mCacheability, mWritePolicy, mReadAllocate,
		    mWriteAllocate, mContext, mListOfAppRegs);
	}
    }

    public abstract boolean init();

    public abstract void deInit();

    public abstract boolean onAddAppRegion();

    public abstract boolean onRemoveAppRegion();

    public abstract boolean onSetMMTConfigApplied(boolean applied);

    public abstract boolean onUpdateAppRegion(String paramName, String paramValue);

    protected abstract boolean updateMPU(IP mpu, List<MpuRegion> listOfMpuRegions, int maxNbOfMpuRegions);

    protected abstract boolean exceedMaxMpuRegions();

    protected abstract void save();

    protected abstract void restore();

    public void clearErrorMsg() {
	mPublicErrorMsg = "";
    }

    /**
     * Adds a message for the user; the messages of one change are kept until the next one clears them.
     */
    public void setPublicErrorMsg(String msg) {
	mPublicErrorMsg = mPublicErrorMsg.isEmpty() ? msg : mPublicErrorMsg + "\n" + msg;
    }

    public String getPublicErrorMsg() {
	return mPublicErrorMsg;
    }

    /**
     * Logs an error that is not for the user.
     */
    public void setInternalErrorMsg(String msg) {
	log.error("Internal error: " + msg);
    }

    /**
     * @return the access permission of a memory, read-write or read-only, for privileged code only or
     *         for all
     */
    protected AP decodeAP(boolean isRW, boolean isPrivileged) {
	if (isRW) {
	    return isPrivileged ? AP.PrivRW : AP.FullAccess;
	}
	return isPrivileged ? AP.PrivRO : AP.PrivRO_UnprivRO;
    }

    protected boolean setParam(IP ip, String name, String value) {
	return setParam(ip, name, value, "");
    }

    /**
     * @param refModeName mode the value belongs to, "" for the IP itself
     * @return false when the IP has no such parameter
     */
    protected boolean setParam(IP ip, String name, String value, String refModeName) {
	if (ip == null || !ip.setParameterValue(name, value, refModeName)) {
	    log.error("Cannot set the parameter " + name + " " + refModeName + " to " + value);
	    return false;
	}
	return true;
    }

    /**
     * @return the area of the ARMv7-M default memory map holding the address: 0 Code, 1 SRAM,
     *         2 Peripheral, 3 and 4 RAM, 5 and 6 Device, 7 System
     */
    private static int getArea(long addr) {
	return (int) ((addr >>> 29) & 0x7);
    }

    /**
     * Code, SRAM and RAM are executable; Peripheral, Device and System are execute-never.
     */
    protected XN getDefaultXN(long addr) {
	int area = getArea(addr);
	return (area == 2 || area >= 5) ? XN.Y : XN.N;
    }

    /**
     * Peripheral and the first Device area are shareable.
     */
    protected Shareability getDefaultShareability(long addr) {
	int area = getArea(addr);
	return (area == 2 || area == 5) ? Shareability.Shareable : Shareability.NonShareable;
    }

    /**
     * Code and the second RAM area are write-through, SRAM and the first RAM area write-back, the rest
     * device memory.
     */
    protected Cacheability getDefaultCacheability(long addr) {
	switch (getArea(addr)) {
	case 0:
	case 4:
	    return Cacheability.WTRA;
	case 1:
	case 3:
	    return Cacheability.WBRAWA;
	default:
	    return Cacheability.Device_NGNRE;
	}
    }

    /**
     * The default cacheability, but write-back for a writable memory in a write-through area.
     */
    protected Cacheability getRecommandedCacheability(long addr, boolean isRW) {
	Cacheability cacheability = getDefaultCacheability(addr);
	return (isRW && cacheability == Cacheability.WTRA) ? Cacheability.WBRAWA : cacheability;
    }

    /**
     * @return true when the application region being handled has the attributes it has without MPU
     */
    protected boolean allAttributsAreDefault() {
	return allAttributsAreDefault(new MpuRegion(mMemoryMapStartAddr, mMemoryMapStartAddr + mMemoryMapSize,
		mMemoryMapAP, mMemoryMapXN, mMemoryMapShareability, mMemoryMapCacheability, mMemoryMapContextName));
    }

    protected boolean allAttributsAreDefault(MpuRegion reg) {
	return reg.mAP == DEFAULT_AP && reg.mXN == getDefaultXN(reg.mStartAddr)
		&& reg.mShareability == DEFAULT_SHAREABILITY
		&& reg.mCacheability == getDefaultCacheability(reg.mStartAddr);
    }

    /**
     * Inserts the region in address order and merges it with its neighbours; a region with default
     * attributes needs no MPU region and is not inserted.
     */
    protected boolean insert(List<MpuRegion> destList, MpuRegion regToInsert, boolean isAllAttributsAreDefault) {
	if (isAllAttributsAreDefault) {
	    return true;
	}
	int idx = 0;
	while (idx < destList.size() && destList.get(idx).mStartAddr < regToInsert.mStartAddr) {
	    idx++;
	}
	destList.add(idx, regToInsert);
	mergeAfterInsertOrUpdate(destList, regToInsert);
	optimizeMerge(destList);
	return true;
    }

    /**
     * Merges regions of the list whose attributes allow it; none by default.
     */
    protected List<MpuRegion> optimizeMerge(List<MpuRegion> destList) {
	return destList;
    }

    /**
     * @return the MPU region covering the application region that starts at the address, or null
     */
    protected MpuRegion findMpuRegion(List<MpuRegion> list, long appRegStartAddr) {
	if (list != null) {
	    for (MpuRegion reg : list) {
		if (reg.mListOfAppRegs.containsKey(appRegStartAddr)) {
		    return reg;
		}
	    }
	}
	return null;
    }

    /**
     * Removes the application region from its MPU region, which is replaced by one region per
     * contiguous run of the application regions left, or dropped when none is left.
     */
    protected boolean removeAppReg(List<MpuRegion> list, long appRegStartAddr, MpuRegion foundReg) {
	if (foundReg.mListOfAppRegs.remove(appRegStartAddr) == null) {
	    log.error("No application region at 0x" + String.format("%1$08X", appRegStartAddr) + " in " + foundReg);
	    return false;
	}
	int idx = list.indexOf(foundReg);
	list.remove(idx);
	MpuRegion run = null;
	for (Map.Entry<Long, Long> appReg : foundReg.mListOfAppRegs.entrySet()) {
	    if (run != null && run.mExclusiveEndAddr == appReg.getKey()) {
		run.mExclusiveEndAddr = appReg.getValue() + 1;
		run.mListOfAppRegs.put(appReg.getKey(), appReg.getValue());
	    } else {
		run = new MpuRegion(appReg.getKey(), appReg.getValue() + 1, foundReg.mAP, foundReg.mXN,
			foundReg.mShareability, foundReg.mCacheability, foundReg.mWritePolicy, foundReg.mReadAllocate,
			foundReg.mWriteAllocate, foundReg.mTransient, foundReg.mContext);
		list.add(idx++, run);
	    }
	}
	return true;
    }

    /**
     * Merges the region with the next and the previous one when they are contiguous and have the same
     * attributes.
     */
    protected void mergeAfterInsertOrUpdate(List<MpuRegion> list, MpuRegion reg) {
	int idx = list.indexOf(reg);
	if (idx < 0) {
	    return;
	}
	if (idx + 1 < list.size()) {
	    MpuRegion next = list.get(idx + 1);
	    if (next.mStartAddr == reg.mExclusiveEndAddr && next.hasSameAttributes(reg)) {
		reg.mExclusiveEndAddr = next.mExclusiveEndAddr;
		copyListOfAppRegs(next, reg);
		list.remove(idx + 1);
	    }
	}
	if (idx > 0) {
	    MpuRegion prev = list.get(idx - 1);
	    if (prev.mExclusiveEndAddr == reg.mStartAddr && prev.hasSameAttributes(reg)) {
		prev.mExclusiveEndAddr = reg.mExclusiveEndAddr;
		copyListOfAppRegs(reg, prev);
		list.remove(idx);
	    }
	}
    }

    protected void copyListOfAppRegs(MpuRegion from, MpuRegion to) {
	to.mListOfAppRegs.putAll(from.mListOfAppRegs);
    }

    /**
     * Checks that the value names a constant of the attribute's enum, and sets it on the MPU region
     * when the region covers this application region only. The advanced attributes (write policy and
     * allocations) apply to Advanced cacheability only.
     *
     * @param isMainAttribute false for an advanced attribute
     * @param defaultValue the attribute's default, named in the error message
     */
    protected <E extends Enum<E>> boolean handleParam(MpuRegion foundReg, boolean isMainAttribute, boolean hasOneAppReg,
	    String value, Class<E> attribute, E defaultValue) {
	E newValue;
	try {
	    newValue = Enum.valueOf(attribute, value);
	} catch (IllegalArgumentException | NullPointerException e) {
	    String err = "Invalid " + attribute.getSimpleName() + " value " + value + " (values: "
		    + Arrays.toString(attribute.getEnumConstants()) + ", default " + defaultValue + ")";
	    log.error(err);
	    setPublicErrorMsg(err);
	    return false;
	}
	if (!isMainAttribute && mMemoryMapCacheability != Cacheability.Advanced) {
	    String err = attribute.getSimpleName() + " applies to Advanced cacheability only";
	    log.error(err);
	    setPublicErrorMsg(err);
	    return false;
	}
	if (foundReg != null && hasOneAppReg) {
	    if (newValue instanceof AP) {
		foundReg.mAP = (AP) newValue;
	    } else if (newValue instanceof XN) {
		foundReg.mXN = (XN) newValue;
	    } else if (newValue instanceof Shareability) {
		foundReg.mShareability = (Shareability) newValue;
	    } else if (newValue instanceof Cacheability) {
		foundReg.mCacheability = (Cacheability) newValue;
		if (newValue == Cacheability.Advanced) {
		    foundReg.mWritePolicy = DEFAULT_WRITE_POLICY;
		    foundReg.mReadAllocate = DEFAULT_R_ALLOCATE;
		    foundReg.mWriteAllocate = DEFAULT_W_ALLOCATE;
		}
	    } else if (newValue instanceof WritePolicy) {
		foundReg.mWritePolicy = (WritePolicy) newValue;
	    } else if (newValue instanceof ReadAllocate) {
		foundReg.mReadAllocate = (ReadAllocate) newValue;
	    } else if (newValue instanceof WriteAllocate) {
		foundReg.mWriteAllocate = (WriteAllocate) newValue;
	    }
	}
	return true;
    }

    protected void printMpuRegionsList(List<MpuRegion> list, String title) {
	log.debug(title);
	if (list != null) {
	    for (MpuRegion reg : list) {
		log.debug("  " + reg);
	    }
	}
    }
}
