/*
 * Builds and keeps the MPU configuration of an ARMv7-M core from the memory map application
 * regions, with one region list per context. The add, remove and update handlers first change the
 * raw region list of the current context held in mListOfMpuRegsMap. alignMpuRegions then turns
 * that list into regions whose size comes from mSizeValues and whose start address is a multiple
 * of that size, and stores them in mListOfMpuRegsAlignedMap. When the memory map configuration is
 * applied, updateMPU writes the aligned list as parameters of the context's MPU IP. init must
 * succeed before any handler runs, and save must run before restore, which copies the snapshots
 * back and reapplies them.
 */
package com.st.microxplorer.mcu.memorymap;

import com.st.microxplorer.mcu.Context;
import com.st.microxplorer.mcu.IP;
import com.st.microxplorer.mcu.Mcu;
import com.st.microxplorer.mcu.RefParameter;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class to manage MPU for ARMV7M by MMT
 *
 */
public class MPUBuilderARMV7M extends MPUBuilder {

    /**
     * Object LOGGER
     */
    final static Logger log = LogManager.getLogger(MPUBuilderARMV7M.class.getName());

    /**
     * Raw, unaligned regions of the context being edited. Each handler reloads this list from
     * mListOfMpuRegsMap using mMemoryMapContextName and stores it back after a change.
     */
    private List<MPUBuilder.MpuRegion> mListOfMpuRegs = new ArrayList<MPUBuilder.MpuRegion>();
    /**
     * Output of alignMpuRegions. It is rebuilt as a new list on every call and then stored in
     * mListOfMpuRegsAlignedMap under the current context name.
     */
    private List<MPUBuilder.MpuRegion> mListOfMpuRegsAligned = new ArrayList<MPUBuilder.MpuRegion>();

    /**
     * Candidates for one zone when it is covered by one larger region
     * (allocateMPURegionsByBigger). alignMpuRegions clears this list for every zone.
     */
    private List<MPUBuilder.MpuRegion> mListOfMpuRegsAlignedBigger = new ArrayList<MPUBuilder.MpuRegion>();
    /**
     * Candidates for one zone when it is split into decreasing sizes (alignMPURegionSizeSmaller,
     * recursive). It is cleared for every zone and then compared in count with the bigger list.
     */
    private List<MPUBuilder.MpuRegion> mListOfMpuRegsAlignedSmaller = new ArrayList<MPUBuilder.MpuRegion>();
    /**
     * Snapshot of mListOfMpuRegsMap taken by save from copied MpuRegion objects and read back by
     * restore.
     */
    private Map<String, List<MPUBuilder.MpuRegion>> mSavedListOfMpuRegs = new HashMap<String, List<MPUBuilder.MpuRegion>>();
    /**
     * Aligned region lists keyed by uppercase context name. updateMPU receives these lists and
     * exceedMaxMpuRegions counts them.
     */
    protected Map<String, List<MPUBuilder.MpuRegion>> mListOfMpuRegsAlignedMap = new HashMap<String, List<MPUBuilder.MpuRegion>>();
    /**
     * Snapshot of mListOfMpuRegsAlignedMap taken by save and read back by restore.
     */
    protected Map<String, List<MPUBuilder.MpuRegion>> mSaveListOfMpuRegsAlignedMap = new HashMap<String, List<MPUBuilder.MpuRegion>>();

    /**
     * maximum number of MPU regions used to protect memory space for the
     * associated core. A value of 0 means that there is no MPU to manage for
     * the core.
     */
    private int mMaxNbOfMpuRegs;
    /**
     * IPs corresponding to the MPU, by context name
     */
    protected Map<String, IP> mMpuIPs = new HashMap<String, IP>();

    /**
     * Region sizes in bytes, one per mSizeValues entry at the same index. An index found here
     * therefore also selects the size string in MPU_PARAM_SIZE_PossibleValues inside updateMPU.
     */
    protected long[] MPU_REGIONs_SIZE;
    /**
     * True at index i when MPU_REGIONs_SIZE[i] is at least 256 bytes. updateMPU writes a
     * SubRegionDisable mask only for those sizes.
     */
    protected boolean[] MPU_REGIONs_SIZE_SUBREG;
    protected int[] MPU_REGIONS_ALIGNE_SIZE;

    /**
     * Number of SubRegion in a MPU region
     */
    private int mNbOfMpuSubRegs = 0;

    /**
     * Constructor of MPUBuilder
     * <p>
     *
     * @param mcu: used to get IP containing MPU
     * @param hrm: used to get memory map Informations
     * @param service: class Memory map service
     */
    protected MPUBuilderARMV7M(Mcu mcu, IHwResourcesManager hrm, IMemoryMapService service) {
        // The constructor only stores the collaborators. The size tables, the MPU IPs and the
        // region counts are filled by init, and every handler refuses to run until init has set
        // mIsInitialized.
        super();
        mHrm = hrm;
        mService = service;
        mMcu = mcu;
    }

    /**
     * For each supported context, looks up the IP named CORTEX_M7_ followed by the uppercase
     * context name, then reads the core's region and subregion counts. It returns false and stays
     * uninitialized if any IP is missing or the core has zero regions. The size tables are rebuilt
     * first, so they are filled even when init fails.
     */
    @Override
    public boolean init() {
        mIsInitialized = false;

        initDefaultMPURegionsSize();

        for (Context contextProj : mService.getSupportedContext()) {
            String mpuIpName = "CORTEX_M7_" + contextProj.getName().toUpperCase();
            IP mpuIP = mMcu.getIP(mpuIpName);
            if (mpuIP == null) {
                log.debug("Cannot get ip " + mpuIpName);
                return false;
            }
            // The key is the uppercase context name. Later lookups use mMemoryMapContextName as
            // the key, so they find the IP only when that name is uppercase as well.
            mMpuIPs.put(contextProj.getName().toUpperCase(), mpuIP);
        }

        // retrieve total number of MPU regions
        if (!mMpuIPs.isEmpty()) {
            mMaxNbOfMpuRegs = mHrm.getTotalNbMpuRegions(mMcu.getCore());
            // The subregion count is the divisor in getSubRegionDisable and
            // allocateMPURegionsByBigger. When there is no supported context, mMpuIPs is empty,
            // both counts keep their earlier values and init still returns true.
            mNbOfMpuSubRegs = mHrm.getNbSubRegions(mMcu.getCore());

            if (mMaxNbOfMpuRegs == 0) {
                log.error("No MPU region for the core " + mMcu.getCore());
                return false;
            }
        }

        mIsInitialized = true;

        return true;
    }

    /**
     * Drops the raw region lists and empties the size tables, so init must run again to rebuild
     * the tables before any handler is used.
     */
    @Override
    public void deInit() {
        mListOfMpuRegsMap.clear();
        mIsInitialized = false;

        MPU_REGIONs_SIZE = new long[0];
        MPU_REGIONs_SIZE_SUBREG = new boolean[0];
        MPU_REGIONS_ALIGNE_SIZE = new int[0];
    }

    /**
     * Adds the current application region (start, size, attributes and context from the mMemoryMap
     * fields) to the raw list of its context. Through the insert override this also rebuilds the
     * aligned list, which is pushed to the MPU when the configuration is applied. A failed MPU
     * update is only reported, and the method still returns true.
     */
    @Override
    public boolean onAddAppRegion() {
        clearErrorMsg();

        // Each handler begins with this same guard, so calling a handler before a successful init
        // only sets an internal error message.
        if (!mIsInitialized) {
            log.error("Called MPUBuilder function before MPUBuilder has been initialized!");
            setInternalErrorMsg("MMT initialization issue!");
            return false;
        }

        // Both the start and the size must be multiples of 32 bytes. For example, start 0x20000010
        // masked with 0x1F gives 0x10, so it is rejected.
        if ((mMemoryMapStartAddr & 0x1FL) != 0) {
            String error = "THE START ADDRESS 0X" + Long.toHexString(mMemoryMapStartAddr)
                    + " IS NOT ALIGNED TO 32 BYTES (0X" + String.format("%X", 32) + ")!";
            log.error(error);
            setPublicErrorMsg(error);
            return false;
        }

        if ((mMemoryMapSize & 0x1FL) != 0) {
            String error = "The size of " + mMemoryMapSize + " bytes is not aligned to 32 bytes (0x"
                    + String.format("%X", 32) + ")!";
            log.error(error);
            setPublicErrorMsg(error);
            return false;
        }

        // Default attributes are chosen only for a fresh add. During a replay, or an address or
        // size change, the attribute fields that are already set are kept.
        if (!mReplayOnGoing && !mUpdateAddrOngoing && !mUpdateSizeOngoing) {
            // set default ap, xn, shareability, cacheability

            MemoryRegion hwMemReg = mHrm.getMemoryRegion(mMemoryMapStartAddr);

            if (hwMemReg == null) {
                String err = "Cannot find MemoryRegion for the address 0x"
                        + String.format("%1$08X", mMemoryMapStartAddr);
                log.error(err);
                setPublicErrorMsg(err);
                return false;
            }

            // The region counts as writable when its access text contains a lowercase w. The
            // default AP is always derived as unprivileged.
            boolean isRW = hwMemReg.getAccess().toString().contains("w");
            boolean isPrivileged = false;
            AP ap = decodeAP(isRW, isPrivileged);
            // Each default is first written to the memory map IP. The matching mMemoryMap field is
            // set only after that write succeeds, and the first failure stops the add.
            if (!setParam(mMemMapIp, "AP", ap.toString())) {
                String err = "Cannot set AP parameter " + ap.toString();
                log.error(err);
                setPublicErrorMsg(err);
                return false;
            }
            mMemoryMapAP = ap;

            // The XN default depends on the start address, so two regions with the same access can
            // get different XN values.
            XN defaultXN = getDefaultXN(mMemoryMapStartAddr);
            if (!setParam(mMemMapIp, "XN", defaultXN.toString())) {
                String err = "Cannot set XN parameter " + defaultXN.toString();
                log.error(err);
                setPublicErrorMsg(err);
                return false;
            }
            mMemoryMapXN = defaultXN;

            if (!setParam(mMemMapIp, "Shareability", DEFAULT_SHAREABILITY.toString())) {
                String err = "Cannot set Shareability parameter " + DEFAULT_SHAREABILITY.toString();
                log.error(err);
                setPublicErrorMsg(err);
                return false;
            }
            mMemoryMapShareability = DEFAULT_SHAREABILITY;

            Cacheability c = getRecommandedCacheability(mMemoryMapStartAddr, isRW);
            // An external region whose start equals its physical address is forced to
            // NonCacheable, overriding the recommended value.
            if (hwMemReg.isExternal()) {
                if (hwMemReg.getStart() == hwMemReg.getPhysical()) {
                    c = Cacheability.NonCacheable;
                }
            }
            if (!setParam(mMemMapIp, "Cacheability", c.toString())) {
                String err = "Cannot set Cacheability parameter " + c.toString();
                log.error(err);
                setPublicErrorMsg(err);
                return false;
            }
            mMemoryMapCacheability = c;
        }

        // The short constructor is replaced only when cacheability is Advanced, so write policy,
        // allocation and transient settings are carried only in that mode.
        MpuRegion reg = new MpuRegion(mMemoryMapStartAddr, mMemoryMapStartAddr + mMemoryMapSize, mMemoryMapAP,
                mMemoryMapXN, mMemoryMapShareability, mMemoryMapCacheability, mMemoryMapContextName);

        // if it's advanced Mode
        if (mMemoryMapCacheability == Cacheability.Advanced) {
            reg = new MpuRegion(mMemoryMapStartAddr, mMemoryMapStartAddr + mMemoryMapSize, mMemoryMapAP, mMemoryMapXN,
                    mMemoryMapShareability, mMemoryMapCacheability, mMemoryMapWritePolicy, mMemoryMapRAllocate,
                    mMemoryMapWAllocate, mMemoryMapTransient, mMemoryMapContextName);
        }

        IP mpu = mMpuIPs.get(mMemoryMapContextName);
        mListOfMpuRegs = mListOfMpuRegsMap.get(mMemoryMapContextName);
        if (mListOfMpuRegs == null) {
            mListOfMpuRegs = new ArrayList<MPUBuilder.MpuRegion>();
        }
        // allAttributsAreDefault(reg) is passed on to the base insert. The override also rebuilds
        // and stores the aligned list, and it returns false when the region count would exceed the
        // MPU limit.
        if (!insert(mListOfMpuRegs, reg, allAttributsAreDefault(reg))) {

            String err = "Cannot insert region " + reg.toString();
            log.error(err);
            setPublicErrorMsg(err);
            return false;
        }

        mListOfMpuRegsMap.put(mMemoryMapContextName, mListOfMpuRegs);

        printMpuRegionsList(mListOfMpuRegs, "onAddAppRegion: " + mpu.getName());

        // The aligned list is read back from the map because insert stored it there for this
        // context.
        mListOfMpuRegsAligned = mListOfMpuRegsAlignedMap.get(mMemoryMapContextName);

        printMpuRegionsList(mListOfMpuRegsAligned, "onAddAppRegionAligned: " + mpu.getName());

        if (mService.getMMTConfigApplied()) {

            // The MPU is rewritten only when the memory map configuration is applied. Otherwise
            // the lists are kept and written later by onSetMMTConfigApplied.
            if (!updateMPU(mpu, mListOfMpuRegsAligned, mMaxNbOfMpuRegs)) {
                String msg = "Updating " + mpu.getName() + " by MMT has failed!";
                log.error(msg);
                setPublicErrorMsg(msg);
            }
        }

        return true;
    }

    /**
     * Removes the application region at mMemoryMapStartAddr from the raw list of the current
     * context, realigns the list and, when applied, rewrites the MPU. Finding no MPU region at
     * that address is accepted only when allAttributsAreDefault() holds; otherwise it is logged
     * and false is returned.
     */
    @Override
    public boolean onRemoveAppRegion() {

        clearErrorMsg();

        if (!mIsInitialized) {
            log.error("Called MPUBuilder function before MPUBuilder has been initialized!");
            setInternalErrorMsg("MMT initialization issue!");
            return false;
        }

        mListOfMpuRegs = mListOfMpuRegsMap.get(mMemoryMapContextName);

        MpuRegion foundReg = findMpuRegion(mListOfMpuRegs, mMemoryMapStartAddr);

        if (foundReg == null) {
            if (!allAttributsAreDefault()) {
                log.error("Cannot find the MpuRegion for the address 0x"
                        + String.format("%1$08X", mMemoryMapStartAddr));
                return false;
            }
            return true;
        }

        if (!removeAppReg(mListOfMpuRegs, mMemoryMapStartAddr, foundReg)) {
            return false;
        }

        // The MPU IP is taken from the found region's own context, while the lists are stored
        // under mMemoryMapContextName.
        IP mpu = mMpuIPs.get(foundReg.mContext);

        printMpuRegionsList(mListOfMpuRegs, "onRemoveAppRegion: " + mpu.getName());

        // create an aligned list to send to mpuWrapper
        mListOfMpuRegsAligned = new ArrayList<MPUBuilder.MpuRegion>();

        // alignMpuRegions creates its own new list in mListOfMpuRegsAligned, and that is the list
        // stored on the next line.
        alignMpuRegions(mListOfMpuRegs);

        mListOfMpuRegsAlignedMap.put(mMemoryMapContextName, mListOfMpuRegsAligned);

        if (mService.getMMTConfigApplied()) {

            mListOfMpuRegsAligned = mListOfMpuRegsAlignedMap.get(mMemoryMapContextName);

            if (!updateMPU(mpu, mListOfMpuRegsAligned, mMaxNbOfMpuRegs)) {
                String msg = "Updating " + mpu.getName() + " by MMT has failed!";
                log.error(msg);
                setPublicErrorMsg(msg);
            }
        }

        return true;
    }

    /**
     * Sets the MMT-controlled flag on every MPU IP and, when applying, rewrites each context's MPU
     * from its aligned list. On the first failed update, that IP gets its old flag back and false
     * is returned, while IPs handled earlier keep the new flag and settings. When not applying,
     * the region lists are left alone and only the IP display is refreshed.
     */
    @Override
    public boolean onSetMMTConfigApplied(boolean applied) {

        clearErrorMsg();

        if (!mIsInitialized) {
            log.error("Called MPUBuilder function before MPUBuilder has been initialized!");
            setInternalErrorMsg("MMT initialization issue!");
            return false;
        }

        for (Map.Entry<String, IP> entry : mMpuIPs.entrySet()) {

            IP mpu = entry.getValue();

            // The previous flag, read with a null argument, is kept so that a failed update can
            // put it back.
            boolean savedVal = mpu.isControlledByMMT(null);

            mpu.setControlledByMMT(applied);

            // if MMT started, reconfigure the MPU
            for (Context context : mpu.getContextAllowed().getContextsContainingIP()) {

                // This list is null for a context that was never edited. updateMPU treats null the
                // same as an empty list.
                List<MPUBuilder.MpuRegion> listOfMpuRegions = mListOfMpuRegsAlignedMap
                        .get(context.getName().toUpperCase());

                if (applied) {
                    if (!updateMPU(mpu, listOfMpuRegions, mMaxNbOfMpuRegs)) {
                        // if failed, set back the previous value
                        mpu.setControlledByMMT(savedVal);

                        String msg = "Updating " + mpu.getName() + " by MMT has failed!";
                        log.error(msg);
                        setPublicErrorMsg(msg);

                        return false;
                    }
                }

                ((MemoryMapService) mService).refreshMMTControlIP(mpu.getName());
            }
        }

        return true;
    }

    /**
     * Applies one attribute change (paramName, paramValue) to the application region at
     * mMemoryMapStartAddr. If no MPU region covers it yet, a new one is inserted. If its region
     * holds only this application region, that region is dropped when all its attributes are
     * default, or otherwise merged and realigned. If the region is shared, this application region
     * is removed from it before its own region is inserted. Unknown parameter names return true
     * with no change, and unlike add, a failed MPU update returns false.
     */
    @Override
    public boolean onUpdateAppRegion(String paramName, String paramValue) {

        clearErrorMsg();

        if (!mIsInitialized) {
            log.error("Called MPUBuilder function before MPUBuilder has been initialized!");
            setInternalErrorMsg("MMT initialization issue!");
            return false;
        }

        mListOfMpuRegs = mListOfMpuRegsMap.get(mMemoryMapContextName);

        if (mListOfMpuRegs == null) {
            mListOfMpuRegs = new ArrayList<MPUBuilder.MpuRegion>();
        }

        // The lookup is by start address within the current context's raw list, which is created
        // empty when the context has none yet.
        MpuRegion foundReg = findMpuRegion(mListOfMpuRegs, mMemoryMapStartAddr);

        boolean hasOneAppReg = false;

        if (foundReg == null) {

            // An earlier failure to find the hardware memory region, left in the public error
            // message, stops the update here.
            if (getPublicErrorMsg().contains("Cannot find MemoryRegion for the address")) {
                return false;
            } else if (!allAttributsAreDefault()) {
                log.error("Cannot find the MpuRegion for the address 0x"
                        + String.format("%1$08X", mMemoryMapStartAddr));
                return false;
            }
        } else {
            // hasOneAppReg can only be true when foundReg exists, and the branches below rely on
            // that.
            if (foundReg.mListOfAppRegs.size() == 1) {
                hasOneAppReg = true;
            }
        }

        boolean updatedParam = true;
        boolean isSecurityUpdate = false;
        List<MPUBuilder.MpuRegion> originList = mListOfMpuRegs;

        switch (paramName) {
            case "AP":
                // The boolean passed to handleParam is true for AP, XN, Shareability and
                // Cacheability, and false for the advanced write policy and allocation settings.
                // Each case also passes the default value that applies to it.
                if (!handleParam(foundReg, true, hasOneAppReg, paramValue, AP.class, DEFAULT_AP)) {
                    return false;
                }
                // valueOf throws IllegalArgumentException if paramValue does not name a constant
                // of the enum.
                mMemoryMapAP = AP.valueOf(paramValue);
                break;
            case "XN":
                if (!handleParam(foundReg, true, hasOneAppReg, paramValue, XN.class,
                        getDefaultXN(mMemoryMapStartAddr))) {
                    return false;
                }
                mMemoryMapXN = XN.valueOf(paramValue);
                break;
            case "Shareability":
                if (!handleParam(foundReg, true, hasOneAppReg, paramValue, Shareability.class,
                        DEFAULT_SHAREABILITY)) {
                    return false;
                }
                mMemoryMapShareability = Shareability.valueOf(paramValue);
                break;
            case "Cacheability":
                if (!handleParam(foundReg, true, hasOneAppReg, paramValue, Cacheability.class,
                        getDefaultCacheability(mMemoryMapStartAddr))) {
                    return false;
                }
                mMemoryMapCacheability = Cacheability.valueOf(paramValue);
                // Switching to Advanced resets the write policy and both allocation settings to
                // their defaults. The transient setting is left as it is.
                if (mMemoryMapCacheability == Cacheability.Advanced) {
                    mMemoryMapWritePolicy = DEFAULT_WRITE_POLICY;
                    mMemoryMapRAllocate = DEFAULT_R_ALLOCATE;
                    mMemoryMapWAllocate = DEFAULT_W_ALLOCATE;
                }
                break;
            case "WritePolicy":
                if (!handleParam(foundReg, false, hasOneAppReg, paramValue, WritePolicy.class, WritePolicy.NA)) {
                    return false;
                }
                mMemoryMapWritePolicy = WritePolicy.valueOf(paramValue);
                break;
            case "ReadAllocate":
                if (!handleParam(foundReg, false, hasOneAppReg, paramValue, ReadAllocate.class, ReadAllocate.Y)) {
                    return false;
                }
                mMemoryMapRAllocate = ReadAllocate.valueOf(paramValue);
                break;
            case "WriteAllocate":
                if (!handleParam(foundReg, false, hasOneAppReg, paramValue, WriteAllocate.class, WriteAllocate.Y)) {
                    return false;
                }
                mMemoryMapWAllocate = WriteAllocate.valueOf(paramValue);
                break;

            default:
                // Any other parameter name leaves updatedParam false, so the method returns below
                // before building a region or touching any list.
                updatedParam = false;
                break;
        }

        // default => no parameter update => return directly
        if (!updatedParam) {
            return true;
        }

        // create new mpuRegion to add
        MpuRegion newReg = new MpuRegion(mMemoryMapStartAddr, mMemoryMapStartAddr + mMemoryMapSize, mMemoryMapAP,
                mMemoryMapXN, mMemoryMapShareability, mMemoryMapCacheability, mMemoryMapWritePolicy, mMemoryMapRAllocate,
                mMemoryMapWAllocate, mMemoryMapTransient, mMemoryMapContextName);

        // The MPU IP of the current context, used for the log labels and the final MPU update.
        IP mpu = mMpuIPs.get(mMemoryMapContextName);

        // appreg is not an mpu region
        if (foundReg == null) {

            // The application region had no MPU region, so newReg is added on its own. insert
            // realigns the list and checks the region count.
            if (!insert(mListOfMpuRegs, newReg, allAttributsAreDefault(newReg))) {
                return false;
            }

            printMpuRegionsList(mListOfMpuRegs, "onUpdateAppRegion(" + paramName + ", " + paramValue
                    + "): after created new MpuRegion: " + mpu.getName());

        }
        // appreg is an mpu region which has only one appreg
        // if hasOneAppReg is true means that foundReg is not null
        else if (hasOneAppReg) {

            // When this single-owner region has all-default attributes, it is taken out of the raw
            // list instead of being kept as an MPU entry.
            if (allAttributsAreDefault(foundReg)) {
                // appreg's mpu region has all default values
                // and this appreg can be removed from the list of appreg
                mListOfMpuRegs.remove(foundReg);

                // alignMpuRegions creates a new mListOfMpuRegsAligned, so the put on the next line
                // stores the fresh result.
                alignMpuRegions(mListOfMpuRegs);

                mListOfMpuRegsAlignedMap.put(mMemoryMapContextName, mListOfMpuRegsAligned);
                mListOfMpuRegsMap.put(mMemoryMapContextName, mListOfMpuRegs);

                printMpuRegionsList(mListOfMpuRegs, "onUpdateAppRegion(" + paramName + ", " + paramValue
                        + "): after removed the MpuRegion: " + mpu.getName());

            } else {
                // mergeAfterInsertOrUpdate receives the whole raw list and the changed region
                // before the list is realigned.
                mergeAfterInsertOrUpdate(mListOfMpuRegs, foundReg);

                // create an aligned list to send to mpuWrapper
                alignMpuRegions(mListOfMpuRegs);

                mListOfMpuRegsAlignedMap.put(mMemoryMapContextName, mListOfMpuRegsAligned);
                mListOfMpuRegsMap.put(mMemoryMapContextName, mListOfMpuRegs);

                printMpuRegionsList(mListOfMpuRegs, "onUpdateAppRegion(" + paramName + ", " + paramValue
                        + "): after updated the param: " + mpu.getName());

            }
        }
        // appreg is an mpu region which has multi appregs
        else {

            // Both branches remove this application region from foundReg and realign. The first
            // works on originList, the reference read at the start of the method, and the second
            // works on mListOfMpuRegs.
            if (isSecurityUpdate) {
                // remove the appreg from foundreg in originList
                if (!removeAppReg(originList, mMemoryMapStartAddr, foundReg)) {
                    return false;
                }

                // create an aligned list to send to mpuWrapper
                alignMpuRegions(mListOfMpuRegs);

                mListOfMpuRegsAlignedMap.put(mMemoryMapContextName, mListOfMpuRegsAligned);
                mListOfMpuRegsMap.put(mMemoryMapContextName, mListOfMpuRegs);

            } else {
                // remove the appreg from foundreg in mListOfMpuRegs
                if (!removeAppReg(mListOfMpuRegs, mMemoryMapStartAddr, foundReg)) {
                    return false;
                }

                // create an aligned list to send to mpuWrapper
                alignMpuRegions(mListOfMpuRegs);

                mListOfMpuRegsAlignedMap.put(mMemoryMapContextName, mListOfMpuRegsAligned);
                mListOfMpuRegsMap.put(mMemoryMapContextName, mListOfMpuRegs);

            }

            // insert realigns and stores the list again, so the alignment above is replaced by one
            // built after newReg is added.
            if (!insert(mListOfMpuRegs, newReg, allAttributsAreDefault(newReg))) {
                return false;
            }

            printMpuRegionsList(mListOfMpuRegs, "onUpdateAppRegion(" + paramName + ", " + paramValue
                    + "): after created new MpuRegion: " + mpu.getName());

        }
        // When applied, the aligned list left by the last realignment is written. A failed write
        // makes the whole update return false.
        if (mService.getMMTConfigApplied()) {

            if (!updateMPU(mpu, mListOfMpuRegsAligned, mMaxNbOfMpuRegs)) {

                String msg = "Updating " + mpu.getName() + " by MMT has failed!";
                log.error(msg);
                setPublicErrorMsg(msg);

                return false;
            }
        }

        return true;
    }

    /**
     * update the mpu with the given list of aligned MpuRegions.
     * <p>
     *
     * @param mpu
     * @param listOfMpuRegions
     * @param maxNbOfMpuRegions
     * @return boolean True : operation performed ok, False : Error.
     */
    @Override
    protected boolean updateMPU(IP mpu, List<MpuRegion> listOfMpuRegions, int maxNbOfMpuRegions) {

        // Reads default_mode_Activation. With "0", this method controls MPU_Control and numbers
        // regions from 0. With "1", it numbers regions from 1 and writes the _S variant of every
        // parameter. With any other value, it writes no MPU_Control and uses plain names numbered
        // from 0.
        RefParameter refParam = mpu.getRefParameter("default_mode_Activation");
        String Spec = mpu.getParameterValue(refParam);

        // With "0" and no region, MPU_Control is set to __NULL and the method returns at once,
        // before any region entry is written or cleared.
        if (Spec.equals("0") && (listOfMpuRegions == null || listOfMpuRegions.isEmpty())) {

            // no region: disable the MPU
            if (!setParam(mpu, "MPU_Control", "__NULL")) {
                String err = "Disable MPU for " + mpu.getInstanceName() + " has failed!";
                log.error(err);
                setPublicErrorMsg(err);
                return false;
            }

            ((MemoryMapService) mService).refreshMMTControlIP(mpu.getInstanceName());

            return true;

        } else if (Spec.equals("0")) {

            // enable mpu if not enable before
            if (!setParam(mpu, "MPU_Control", "MPU_PRIVILEGED_DEFAULT")) {
                String err = "Enable MPU for " + mpu.getInstanceName() + " has failed!";
                log.error(err);
                setPublicErrorMsg(err);
                return false;
            }
        }

        // Example: with "1" and three aligned regions, Region1 to Region3 are written, then
        // Region4 up to maxNbOfMpuRegions - 1 are disabled.
        int regionIdx = 0;
        if (Spec.equals("1")) {
            regionIdx = 1;
        }

        // parse the list to set all regions
        if (listOfMpuRegions != null && !listOfMpuRegions.isEmpty()) {
            for (MpuRegion reg : listOfMpuRegions) {

                // Each region fills the parameter group named after its index, such as
                // Cortex_Memory_Protection_Unit_Region2_Settings. The group name is passed as the
                // last argument of setParam.
                String refModeName = "Cortex_Memory_Protection_Unit_Region" + regionIdx
                        + (Spec.equals("1") ? "_Settings_S" : "_Settings");

                // The first failed setParam ends the method with false. Regions written earlier
                // keep their new values, and later ones keep their old values.
                if (!setParam(mpu, "Enable" + (Spec.equals("1") ? "_S" : ""), "MPU_REGION_ENABLE", refModeName)) {
                    return false;
                }
                if (!setParam(mpu, "Number" + (Spec.equals("1") ? "_S" : ""), "MPU_REGION_NUMBER" + regionIdx,
                        refModeName)) {
                    return false;
                }
                if (!setParam(mpu, "BaseAddress" + (Spec.equals("1") ? "_S" : ""),
                        "0x" + String.format("%1$08X", reg.mStartAddr), refModeName)) {
                    return false;
                }

                // Finds the table index of the region size. Aligned regions take their sizes from
                // this table; if no entry matches, idx stays 0.
                int idx = 0;
                for (int i = 0; i < MPU_REGIONs_SIZE.length; i++) {
                    if (MPU_REGIONs_SIZE[i] == (reg.mExclusiveEndAddr - reg.mStartAddr)) {
                        idx = i;
                        break;
                    }
                }

                boolean subReg = MPU_REGIONs_SIZE_SUBREG[idx];

                // The same idx selects the size string and the subregion flag, so both tables must
                // keep the order of mSizeValues.
                if (!setParam(mpu, "Size" + (Spec.equals("1") ? "_S" : ""), MPU_PARAM_SIZE_PossibleValues[idx],
                        refModeName)) {
                    return false;
                }

                // sub regions are available only if the Mpu Region is 256B or more
                if (subReg) {

                    // get the mpu subRegions mask by searching for app reg
                    // inside the mpu region
                    String subRegDisable = getSubRegionDisable(reg);

                    // The mask is written as 0x followed by the hex digits from
                    // getSubRegionDisable, for example 0xF8.
                    if (!setParam(mpu, "SubRegionDisable" + (Spec.equals("1") ? "_S" : ""), "0x" + subRegDisable,
                            refModeName)) {
                        return false;
                    }
                }

                // AP, XN and shareability values are chosen by enum ordinal, so each
                // PossibleValues array must follow the constant order of its enum.
                if (!setParam(mpu, "AccessPermission" + (Spec.equals("1") ? "_S" : ""),
                        MPU_PARAM_AP_V7_PossibleValues[reg.mAP.ordinal()], refModeName)) {
                    return false;
                }
                if (!setParam(mpu, "DisableExec" + (Spec.equals("1") ? "_S" : ""),
                        MPU_PARAM_XN_PossibleValues[reg.mXN.ordinal()], refModeName)) {
                    return false;
                }
                if (!setParam(mpu, "IsShareable" + (Spec.equals("1") ? "_S" : ""),
                        MPU_PARAM_SH_V7_PossibleValues[reg.mShareability.ordinal()], refModeName)) {
                    return false;
                }

                // TEX, C and B start as LEVEL1 with C and B off, the same as NonCacheable. Any
                // Advanced combination not matched below, such as write-allocate Y, keeps these
                // values.
                WritePolicy wp = WritePolicy.NA;

                TEX tex = TEX.LEVEL1;
                Cacheable c = Cacheable.N;
                Bufferable b = Bufferable.N;

                // Traced mapping: WTRA gives LEVEL0 with C on and B off. WBRAWA gives LEVEL1 with
                // C and B on. Shareable Device_NGNRE gives LEVEL0 with only B, and non-shareable
                // Device_NGNRE gives LEVEL2 with neither.
                if (reg.mCacheability == Cacheability.WTRA) {
                    tex = TEX.LEVEL0;
                    c = Cacheable.Y;
                    b = Bufferable.N;
                } else if (reg.mCacheability == Cacheability.WBRAWA) {
                    tex = TEX.LEVEL1;
                    c = Cacheable.Y;
                    b = Bufferable.Y;
                } else if (reg.mCacheability == Cacheability.NonCacheable) {
                    tex = TEX.LEVEL1;
                    c = Cacheable.N;
                    b = Bufferable.N;
                } else if (reg.mShareability == Shareability.Shareable
                        && reg.mCacheability == Cacheability.Device_NGNRE) {
                    // buffer enable
                    tex = TEX.LEVEL0;
                    c = Cacheable.N;
                    b = Bufferable.Y;
                } else if (reg.mShareability == Shareability.NonShareable
                        && reg.mCacheability == Cacheability.Device_NGNRE) {
                    tex = TEX.LEVEL2;
                    c = Cacheable.N;
                    b = Bufferable.N;
                } else if (reg.mCacheability == Cacheability.Advanced) {
                    // In Advanced mode only write-allocate N is mapped: WT gives LEVEL0 with C,
                    // and WB gives LEVEL0 with C and B.
                    wp = reg.mWritePolicy;
                    if (wp == WritePolicy.WT && reg.mWriteAllocate == WriteAllocate.N) {
                        tex = TEX.LEVEL0;
                        c = Cacheable.Y;
                        b = Bufferable.N;
                    } else if (wp == WritePolicy.WB && reg.mWriteAllocate == WriteAllocate.N) {
                        tex = TEX.LEVEL0;
                        c = Cacheable.Y;
                        b = Bufferable.Y;
                    }
                }

                if (!setParam(mpu, "TypeExtField" + (Spec.equals("1") ? "_S" : ""),
                        MPU_PARAM_TEX_PossibleValues[tex.ordinal()], refModeName)) {
                    return false;
                }
                if (!setParam(mpu, "IsCacheable" + (Spec.equals("1") ? "_S" : ""),
                        MPU_PARAM_Cacheable_PossibleValues[c.ordinal()], refModeName)) {
                    return false;
                }
                if (!setParam(mpu, "IsBufferable" + (Spec.equals("1") ? "_S" : ""),
                        MPU_PARAM_Bufferable_PossibleValues[b.ordinal()], refModeName)) {
                    return false;
                }

                // The index advances once per written region, so the disable loop below starts
                // right after the last one.
                regionIdx++;
            }
        }

        // disable the remaining MPU regions
        for (int i = regionIdx; i < maxNbOfMpuRegions; i++) {

            // Each region index from regionIdx to maxNbOfMpuRegions - 1 has Enable set to __NULL,
            // which switches off entries left over from a longer earlier list.
            String refModeName = "Cortex_Memory_Protection_Unit_Region" + i + "_Settings"
                    + (Spec.equals("1") ? "_S" : "");

            if (!setParam(mpu, "Enable" + (Spec.equals("1") ? "_S" : ""), "__NULL", refModeName)) {
                return false;
            }
        }

        ((MemoryMapService) mService).refreshMMTControlIP(mpu.getInstanceName());

        return true;

    }

    /**
     * Builds the hexadecimal SubRegionDisable mask for reg. The region is cut into mNbOfMpuSubRegs
     * equal parts, and each part with no overlapping application region gets a 1 bit. Bits are
     * prepended, so part 0 is the least significant bit. Example with 8 parts: a region at
     * 0x20000000 of size 0x800 has parts of 0x100. One application region from 0x20000000 to
     * 0x200002FF uses parts 0 to 2, giving the string 11111000 and the result F8.
     */
    private String getSubRegionDisable(MpuRegion reg) {

        long subRegionsize = (reg.mExclusiveEndAddr - reg.mStartAddr) / mNbOfMpuSubRegs;
        // get the binary mask by searching for app reg inside the mpu region
        String binaryNumber = "";
        long startAddr = reg.mStartAddr;
        // endAddr is inclusive, so each window runs from startAddr to startAddr + subRegionsize -
        // 1, and the next window starts one byte after it.
        long endAddr = reg.mStartAddr + subRegionsize - 1;
        for (int i = 0; i < mNbOfMpuSubRegs; i++) {
            // disable the ones that have no appreg inside
            boolean foundAppreg = false;
            for (Map.Entry<Long, Long> entry : reg.mListOfAppRegs.entrySet()) {
                // A subregion counts as used when some app region's key-to-value range overlaps it.
                if (entry.getKey() <= endAddr && entry.getValue() >= startAddr) {
                    foundAppreg = true;
                    break;
                }
            }
            if (foundAppreg) {
                binaryNumber = "0" + binaryNumber;
            } else {
                binaryNumber = "1" + binaryNumber;
            }
            startAddr = endAddr + 1;
            endAddr = startAddr + subRegionsize - 1;

        }

        // BigInteger accepts a bit string of any length. When every part is used, the string is
        // all zeros and the result is 0.
        return new BigInteger(binaryNumber, 2).toString(16).toUpperCase();

    }

    /**
     * Copies the raw and aligned lists of every context that contains an MPU IP, replacing any
     * earlier snapshot. A context without lists gets empty snapshot lists, and restore relies on
     * those entries existing.
     */
    @Override
    protected void save() {
        for (Map.Entry<String, IP> entry : mMpuIPs.entrySet()) {

            IP mpu = entry.getValue();

            for (Context context : mpu.getContextAllowed().getContextsContainingIP()) {

                mSavedListOfMpuRegs.put(context.getName().toUpperCase(), new ArrayList<MPUBuilder.MpuRegion>());
                mSaveListOfMpuRegsAlignedMap.put(context.getName().toUpperCase(),
                        new ArrayList<MPUBuilder.MpuRegion>());

                // deep copy
                if (mListOfMpuRegsMap.get(context.getName().toUpperCase()) != null) {
                    for (MpuRegion reg : mListOfMpuRegsMap.get(context.getName().toUpperCase())) {
                        mSavedListOfMpuRegs.get(context.getName().toUpperCase()).add(new MpuRegion(reg));
                    }
                }

                // deep copy
                if (mListOfMpuRegsAlignedMap.get(context.getName().toUpperCase()) != null) {
                    for (MpuRegion reg : mListOfMpuRegsAlignedMap.get(context.getName().toUpperCase())) {
                        mSaveListOfMpuRegsAlignedMap.get(context.getName().toUpperCase()).add(new MpuRegion(reg));
                    }
                }
            }
        }
    }

    /**
     * Converts each mSizeValues name to bytes by removing the unit and any S, then multiplying: GB
     * by 1024^3, MB by 1024^2 and KB by 1024. The checks go from GB down to B because every unit
     * name also contains B. A name with none of these units leaves 0 in the table.
     */
    private void initDefaultMPURegionsSize() {

        // reset the list
        MPU_REGIONs_SIZE = new long[mSizeValues.length];
        MPU_REGIONs_SIZE_SUBREG = new boolean[mSizeValues.length];

        for (int i = 0; i < mSizeValues.length; i++) {
            if (mSizeValues[i].name().contains("GB")) {
                // Math.pow returns a double, so the product is computed as a double and cast back
                // to long. Integer values below 2^53 are exact in a double.
                MPU_REGIONs_SIZE[i] = (long) (Long.parseLong(mSizeValues[i].name().replace("GB", "").replace("S", ""))
                        * Math.pow(1024, 3));
            } else if (mSizeValues[i].name().contains("MB")) {
                MPU_REGIONs_SIZE[i] = (long) (Long.parseLong(mSizeValues[i].name().replace("MB", "").replace("S", ""))
                        * Math.pow(1024, 2));
            } else if (mSizeValues[i].name().contains("KB")) {
                MPU_REGIONs_SIZE[i] = Long.parseLong(mSizeValues[i].name().replace("KB", "").replace("S", "")) * 1024L;
            } else if (mSizeValues[i].name().contains("B")) {
                MPU_REGIONs_SIZE[i] = Long.parseLong(mSizeValues[i].name().replace("B", "").replace("S", ""));
            }

            // sub regions are available only if the Mpu Region is 256B or more
            if (MPU_REGIONs_SIZE[i] >= 256) {
                MPU_REGIONs_SIZE_SUBREG[i] = true;
            } else {
                MPU_REGIONs_SIZE_SUBREG[i] = false;
            }
        }
    }

    /**
     * Bigger strategy for one zone: one region of size MPU_REGIONs_SIZE[idxMpuRegionBigger] from
     * the zone start, with the zone's attributes. When subregions cannot disable the excess, an
     * extra region with default attributes is added at the zone end. Example with 8 subregions: a
     * zone of 0x600 under a 0x800 region leaves 0x200, a multiple of 0x100, so the one region is
     * enough.
     */
    private void allocateMPURegionsByBigger(int idxMpuRegionBigger,
                                            MpuRegion zoneToCoverWithMPU) {
        long size = zoneToCoverWithMPU.mExclusiveEndAddr - zoneToCoverWithMPU.mStartAddr;
        log.debug("Mpu Region alligned start 0x" + Long.toHexString(zoneToCoverWithMPU.mStartAddr)
                + " size " + size + " context " + zoneToCoverWithMPU.mContext);
        boolean isSubactive = MPU_REGIONs_SIZE_SUBREG[idxMpuRegionBigger];
        long regionBiggersize = MPU_REGIONs_SIZE[idxMpuRegionBigger];
        log.debug("Mpu Region bigger size " + size);
        long sizeExtraBigger = regionBiggersize - size;

        MpuRegion newMpuRegion = new MpuRegion(zoneToCoverWithMPU);

        // size < regionBiggersize
        newMpuRegion.mExclusiveEndAddr = zoneToCoverWithMPU.mStartAddr + regionBiggersize;

        mListOfMpuRegsAlignedBigger.add(newMpuRegion);

        long biggerSubRegionsize = regionBiggersize / mNbOfMpuSubRegs;
        // the extra zone cannot be excluded with sub regions: cover it with an extra region
        if (!isSubactive || sizeExtraBigger % biggerSubRegionsize != 0) {

            // The extra region starts at the zone end and takes the first size aligned to that
            // address that is at least as large as the excess.
            long extraStartAddr = zoneToCoverWithMPU.mExclusiveEndAddr;
            List<Integer> listIndx = getIdxsAlignedByStartAddr(extraStartAddr);
            int idxMpuRegionExtra = -1;

            for (int i : listIndx) {
                if (MPU_REGIONs_SIZE[i] >= sizeExtraBigger) {
                    idxMpuRegionExtra = i;
                    break;
                }
            }
            // If no aligned size is large enough, only the bigger region stays in the list and the
            // method returns. For example, an excess of 0x180 at an end address aligned only to
            // 0x80 finds no size.
            if (idxMpuRegionExtra == -1) {
                log.debug("Mpu Region start address 0x" + Long.toHexString(extraStartAddr)
                        + " with size " + sizeExtraBigger
                        + " bytes havn't a correspending MPU region Size!");
                return;
            } else {
                long regionExtrasize = MPU_REGIONs_SIZE[idxMpuRegionExtra];
                // The extra region gets default AP, XN, shareability and cacheability for its own
                // start address, and keeps the zone's context.
                MpuRegion extraRegion = new MpuRegion(extraStartAddr, extraStartAddr + regionExtrasize,
                        DEFAULT_AP, getDefaultXN(extraStartAddr), getDefaultShareability(extraStartAddr),
                        getDefaultCacheability(extraStartAddr), zoneToCoverWithMPU.mContext);
                mListOfMpuRegsAlignedBigger.add(extraRegion);
            }
        }
    }

    // used mainly to get start address alignment
    private int getIdxSizeByStartAddress(long memoryMapStartAddr, long memoryMapSize) {

        // Returns the index of the first size that divides the start address and is at least
        // memoryMapSize, or -1. Example: start 0x20000400 and size 0x300, with sizes 0x100 to
        // 0x800, keeps 0x100, 0x200 and 0x400 and picks 0x400.
        List<Integer> listIndx = getIdxsAlignedByStartAddr(memoryMapStartAddr);

        int idxMpuRegionBigger = -1;

        // first aligned mpu region size which is >= the given size
        for (int i : listIndx) {
            if (MPU_REGIONs_SIZE[i] >= memoryMapSize) {
                idxMpuRegionBigger = i;
                break;
            }
        }

        return idxMpuRegionBigger;
    }

    /**
     * Smaller strategy: covers the zone from its start with the largest usable size not larger
     * than the zone, then recurses on the rest. Every piece is appended to
     * mListOfMpuRegsAlignedSmaller. The caller must clear that list first, because the recursion
     * only appends.
     */
    private void alignMPURegionSizeSmaller(MpuRegion zoneToCoverWithMPU) {
        long size = zoneToCoverWithMPU.mExclusiveEndAddr - zoneToCoverWithMPU.mStartAddr;
        log.debug("Mpu Region alligned start 0x" + Long.toHexString(zoneToCoverWithMPU.mStartAddr) + " size " + size
                + " context " + zoneToCoverWithMPU.mContext);
        int idxMpuRegionBigger = getIdxSizeByStartAddress(zoneToCoverWithMPU.mStartAddr, size);
        int nbAlignedSizes = getIdxsAlignedByStartAddr(zoneToCoverWithMPU.mStartAddr).size();

        // no aligned size covers the zone: the largest aligned size is the smaller one
        if (idxMpuRegionBigger == -1 && nbAlignedSizes < MPU_REGIONs_SIZE.length) {
            // Example: start 0x20000400 and size 0x600, with sizes 0x100, 0x200, 0x400 and 0x800.
            // The first three are aligned, none is big enough, so idx becomes 3. The step below
            // then takes 0x400 and leaves 0x200 at 0x20000800.
            idxMpuRegionBigger = nbAlignedSizes;
        }
        // The index stays -1 when every table size is aligned to the start but none reaches the
        // zone size. Nothing is added in that case.
        if (idxMpuRegionBigger == -1) {
            log.debug("Mpu Region start address 0x" + Long.toHexString(zoneToCoverWithMPU.mStartAddr)
                    + " with size " + (zoneToCoverWithMPU.mExclusiveEndAddr - zoneToCoverWithMPU.mStartAddr)
                    + " bytes havn't a correspending MPU region Size!");
            return;
        }
        // idx - 1 is taken as the next smaller size, so this relies on MPU_REGIONs_SIZE (built in
        // mSizeValues order) being sorted by increasing size. A size equal to the zone's is kept.
        int idxMpuRegionSmaller = idxMpuRegionBigger - 1;
        if (MPU_REGIONs_SIZE[idxMpuRegionBigger] == size) {
            idxMpuRegionSmaller = idxMpuRegionBigger;
        }

        if (idxMpuRegionSmaller > -1) {
            long regionSmallersize = MPU_REGIONs_SIZE[idxMpuRegionSmaller];
            log.debug("Mpu Region smaller size " + regionSmallersize);
            long sizeExtraSmaller = size - regionSmallersize;

            MpuRegion newMpuRegion = new MpuRegion(zoneToCoverWithMPU);

            newMpuRegion.mExclusiveEndAddr = zoneToCoverWithMPU.mStartAddr + regionSmallersize;
            mListOfMpuRegsAlignedSmaller.add(newMpuRegion);

            long startAddr = zoneToCoverWithMPU.mStartAddr + regionSmallersize;
            // A zero remainder ends the recursion. Each level covers a strictly smaller remainder
            // as long as the table sizes are positive, so the recursion stops.
            if (sizeExtraSmaller > 0) {
                // create extra small mpu region and align it recursively
                MpuRegion newMpuRegionExtraSmal = new MpuRegion(zoneToCoverWithMPU);
                newMpuRegionExtraSmal.mStartAddr = startAddr;
                newMpuRegionExtraSmal.mExclusiveEndAddr = startAddr + sizeExtraSmaller;
                // The remainder gets its own start-address check and split. For example, zone
                // 0x20000000 size 0x600 with sizes 0x100, 0x200, 0x400 and 0x800 gives 0x400 at
                // 0x20000000, then 0x200 at 0x20000400, which is two regions.
                alignMPURegionSizeSmaller(newMpuRegionExtraSmal);
            }

        }
        // This is reached only when the index found is 0 and its size differs from the zone size,
        // so no smaller size exists and nothing is added.
        if (idxMpuRegionSmaller == -1) {
            log.debug("Mpu Region start address 0x" + Long.toHexString(zoneToCoverWithMPU.mStartAddr)
                    + " with size " + (zoneToCoverWithMPU.mExclusiveEndAddr - zoneToCoverWithMPU.mStartAddr)
                    + "bytes havn't a correspending MPU region Size!");
            return;
        }
    }

    private List<Integer> getIdxsAlignedByStartAddr(long appRegStartAddr) {

        // The mask test relies on power-of-two sizes. For 0x400 the mask is 0x3FF, and an address
        // with any of those bits set is not aligned.
        List<Integer> listIdx = new ArrayList<Integer>();
        // keep the sizes to which the start address is aligned
        for (int i = 0; i < MPU_REGIONs_SIZE.length; i++) {
            // Keeps every size index whose size divides the start address. For example, start
            // 0x20000400 keeps sizes up to 0x400 and drops 0x800. The sizes increase, so the result
            // is the first indexes of the array.
            if ((appRegStartAddr & (MPU_REGIONs_SIZE[i] - 1)) == 0) {
                listIdx.add(i);
            }
        }

        return listIdx;
    }

    /**
     * Insert an MpuRegion to the given list, then rebuild the aligned list.
     * <p>
     *
     * @param destList
     * @param regToInsert
     * @param isAllAttributsAreDefault
     * @return boolean True: operation OK / False : operation not OK.
     */
    @Override
    protected boolean insert(List<MpuRegion> destList, MpuRegion regToInsert, boolean isAllAttributsAreDefault) {

        // The base class adds regToInsert to destList. This override then rebuilds the aligned
        // list from destList and stores both lists under mMemoryMapContextName.
        super.insert(destList, regToInsert, isAllAttributsAreDefault);

        // create an aligned list to send to mpuWrapper
        mListOfMpuRegsAligned = new ArrayList<MPUBuilder.MpuRegion>();

        alignMpuRegions(destList);

        mListOfMpuRegsAlignedMap.put(mMemoryMapContextName, mListOfMpuRegsAligned);
        mListOfMpuRegsMap.put(mMemoryMapContextName, destList);

        // The count check runs after the lists are stored, so when false is returned the
        // over-limit lists are already in both maps.
        if (exceedMaxMpuRegions()) {
            setPublicErrorMsg("No more MPU region available!");
            return false;
        }

        return true;
    }

    /**
     * Counts the aligned regions of the current context against mMaxNbOfMpuRegs, adding one when
     * default_mode_Activation is "1", because updateMPU then starts at region 1. Example: with a
     * maximum of 8, eight aligned regions pass in mode "0" but fail in mode "1", since 9 > 8.
     */
    @Override
    protected boolean exceedMaxMpuRegions() {
        IP mpu = mMpuIPs.get(mMemoryMapContextName);
        RefParameter refParam = mpu.getRefParameter("default_mode_Activation");
        String Spec = mpu.getParameterValue(refParam);

		// The aligned list must already be in the map for this context. insert stores it before
		// calling this method.
		return (Spec.equals("1") ? mListOfMpuRegsAlignedMap.get(mMemoryMapContextName).size() + 1 : mListOfMpuRegsAlignedMap.get(mMemoryMapContextName).size()) > mMaxNbOfMpuRegs;
    }

    /**
     * fill mListOfMpuRegsAligned with the aligned MpuRegions to be used in updateMPU
     * @param destList list in memory map manager without alignment and merging
     */
    private void alignMpuRegions(List<MpuRegion> destList) {

        // mpuRegionPrev holds the raw zone handled in the previous iteration. Its end is compared
        // with the current zone start below.
        MpuRegion mpuRegionPrev = null;
        // A new list, so that the one stored in mListOfMpuRegsAlignedMap for another context stays.
        mListOfMpuRegsAligned = new ArrayList<MPUBuilder.MpuRegion>();

        // Each raw zone is handled in one of three ways. It is kept as it is when an aligned table
        // size equals its size. Only the smaller split is used when no aligned size reaches it.
        // Otherwise both candidates are built and the one with fewer regions is kept.
        for (MpuRegion zoneToCoverWithMPU : destList) {

            // clear smaller/bigger lists for each memory zone to cover
            mListOfMpuRegsAlignedBigger.clear();
            mListOfMpuRegsAlignedSmaller.clear();

            long size = zoneToCoverWithMPU.mExclusiveEndAddr - zoneToCoverWithMPU.mStartAddr;

            int idxMpuRegionBigger = getIdxSizeByStartAddress(zoneToCoverWithMPU.mStartAddr, size);

            if (idxMpuRegionBigger == -1) {
                log.debug("Mpu Region start address 0x" + Long.toHexString(zoneToCoverWithMPU.mStartAddr)
                        + " with size " + size + " bytes havn't a correspending MPU region Size!");
                // only smaller regions can cover it
                alignMPURegionSizeSmaller(zoneToCoverWithMPU);
                mListOfMpuRegsAligned.addAll(mListOfMpuRegsAlignedSmaller);
                continue;
            }
            long regionBiggersize = MPU_REGIONs_SIZE[idxMpuRegionBigger];

            // Exact fit: an aligned size equals the zone size, so a copy of the zone is one legal
            // region.
            if (regionBiggersize == size) {
                mListOfMpuRegsAligned.add(new MpuRegion(zoneToCoverWithMPU));
                continue;
            }

            log.info("MPU region Start address: 0X" + Long.toHexString(zoneToCoverWithMPU.mStartAddr) + " Size: " + size
                    + " Context: " + zoneToCoverWithMPU.mContext);
            allocateMPURegionsByBigger(idxMpuRegionBigger, zoneToCoverWithMPU);

            alignMPURegionSizeSmaller(zoneToCoverWithMPU);

            // keep the strategy which needs the fewest MPU regions
            if (mListOfMpuRegsAlignedSmaller.size() < mListOfMpuRegsAlignedBigger.size()) {
                // Ties go to the bigger strategy. For example, one region plus one extra against
                // two smaller pieces keeps the bigger pair.
                mListOfMpuRegsAligned.addAll(mListOfMpuRegsAlignedSmaller);
                log.info("Smaller Strategy whit the min MPU regions with " + mListOfMpuRegsAlignedSmaller.size()
                        + " MPU regions!");
            } else {
                // drop the previous default region when it is contiguous with this zone
                if (mListOfMpuRegsAligned.size() > 0
                        && allAttributsAreDefault(mListOfMpuRegsAligned.get(mListOfMpuRegsAligned.size() - 1))
						&& mpuRegionPrev.mExclusiveEndAddr == zoneToCoverWithMPU.mStartAddr) {
					mListOfMpuRegsAligned.remove(mListOfMpuRegsAligned.get(mListOfMpuRegsAligned.size() - 1));
                }
                mListOfMpuRegsAligned.addAll(mListOfMpuRegsAlignedBigger);
                log.info("Bigger Strategy whit the min MPU regions with " + mListOfMpuRegsAlignedBigger.size()
                        + " MPU regions!");
            }
			// This is set only at the end of an iteration that reaches the strategy comparison.
			// Exact fits and smaller-only zones continue earlier and leave it unchanged.
			mpuRegionPrev = zoneToCoverWithMPU;
        }
    }

    /**
     * Merges each region into the one two positions before it when both have the same attributes,
     * walking from the end down to index 2. The earlier region's end moves to the later one's end,
     * its application regions are copied over, and the later region is removed. Example: [A, B, C]
     * with A and C alike gives [A extended to C's end, B]. Lists of two or fewer entries come back
     * unchanged, and the given list itself is changed and returned.
     */
    protected List<MpuRegion> optimizeMerge(List<MpuRegion> destList) {

        List<MpuRegion> listOfToRemove = new ArrayList<MpuRegion>();

        if (destList.size() > 2) {

            int sizeOfListOfMPURegs = destList.size();
            for (int i = sizeOfListOfMPURegs - 1; i > 1; i--) {

                // get current MpuRegion
                MpuRegion curMPURegion = destList.get(i);

                // skip regions already merged
                if (listOfToRemove.contains(curMPURegion)) {
                    // A region that has already been merged into another is not used again as a
                    // source.
                    continue;
                }
                // merge with the region two positions before
                MpuRegion thirdMPURegion = destList.get(i - 2);

                if (curMPURegion.hasSameAttributes(thirdMPURegion)) {
                    thirdMPURegion.mExclusiveEndAddr = curMPURegion.mExclusiveEndAddr;
                    copyListOfAppRegs(curMPURegion, thirdMPURegion);
                    listOfToRemove.add(curMPURegion);
                }
            }
            // Removal happens after the loop so that the indexes stay valid during iteration.
            destList.removeAll(listOfToRemove);
        }
        return destList;
    }

    /**
     * restore all saved Mpu Region to Structure and spec
     */
    @Override
    protected void restore() {

        // Every context that contains an MPU IP needs a snapshot from save, because the saved
        // lists are iterated without a null check. Both maps get fresh copies, so later edits do
        // not change the snapshot. When applied, update failures are only reported and the loop
        // goes on.
        for (Map.Entry<String, IP> entry : mMpuIPs.entrySet()) {

            IP mpu = entry.getValue();

            for (Context context : mpu.getContextAllowed().getContextsContainingIP()) {

                mListOfMpuRegsMap.put(context.getName().toUpperCase(), new ArrayList<MPUBuilder.MpuRegion>());
                mListOfMpuRegsAlignedMap.put(context.getName().toUpperCase(), new ArrayList<MPUBuilder.MpuRegion>());

                // copy mListOfMpuRegsMap
                for (MpuRegion reg : mSavedListOfMpuRegs.get(context.getName().toUpperCase())) {
                    mListOfMpuRegsMap.get(context.getName().toUpperCase()).add(new MpuRegion(reg));
                }

                // copy mListOfMpuRegsAlignedMap
                for (MpuRegion reg : mSaveListOfMpuRegsAlignedMap.get(context.getName().toUpperCase())) {
                    mListOfMpuRegsAlignedMap.get(context.getName().toUpperCase()).add(new MpuRegion(reg));
                }

                // then update mpu with the restored aligned list
                if (mService.getMMTConfigApplied()) {

                    List<MPUBuilder.MpuRegion> listOfMpuRegions = mListOfMpuRegsAlignedMap
                            .get(context.getName().toUpperCase());

                    if (!updateMPU(mpu, listOfMpuRegions, mMaxNbOfMpuRegs)) {

                        String msg = "Updating " + mpu.getName() + " by MMT has failed!";
                        log.error(msg);
                        setPublicErrorMsg(msg);
                    }
                }
            }
        }
    }
}
