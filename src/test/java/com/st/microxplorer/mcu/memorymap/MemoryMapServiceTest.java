/*
 * Tests MemoryMapService on an MCU from DbMcus. App regions, added, changed and removed by start
 * address, are turned into MPU regions written as parameter values of the CORTEX_M7_DEFAULT IP. An
 * app region must be aligned to 32 bytes in start and size and lie in a known memory region. One
 * with the default attributes of its area needs no MPU region, and while none is needed
 * MPU_Control is "__NULL". Each MPU region is a power-of-two block aligned to its size, with
 * subregions masking the parts not covered, and values reach the IP only while
 * setMMTConfigApplied(true) is in force.
 */
package com.st.microxplorer.mcu.memorymap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.st.microxplorer.mcu.IP;
import com.st.microxplorer.mcu.Mcu;
import com.st.microxplorer.mcu.memorymap.MPUBuilder.Cacheability;
import com.st.microxplorer.mcu.memorymap.MPUBuilder.XN;
import com.st.microxplorer.mcufinder.db.DbMcus;
import com.st.microxplorer.mxsystem.MxSystem;
import com.st.microxplorer.util.GuiChangeEvents;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class MemoryMapServiceTest {

    /**
     * Start of the SRAM area of the default memory map, whose default cacheability is WBRAWA.
     */
    private static final long SRAM = 0x20000000L;

    private Mcu mcu;
    private IP mpu;
    private MemoryMapService service;

    @BeforeEach
    void setUp() {
	mcu = DbMcus.getMcu("XM7F746ZGTx");
	mpu = mcu.getIP("CORTEX_M7_DEFAULT");
	service = new MemoryMapService(mcu);
    }

    /**
     * Reads a parameter of region idx, or null when that region's map was never written.
     */
    private String region(int idx, String param) {
	Map<String, String> values = mpu.getValues().get("Cortex_Memory_Protection_Unit_Region" + idx + "_Settings");
	return (values == null) ? null : values.get(param);
    }

    /**
     * Joins the three fields that encode the memory type, in the order TEX, C, B.
     */
    private String tex(int idx) {
	return region(idx, "TypeExtField") + " " + region(idx, "IsCacheable") + " " + region(idx, "IsBufferable");
    }

    @Test
    void addAppRegionWritesAlignedRegion() {
	List<Object> refreshed = new ArrayList<>();
	MxSystem.getMxSystem().addPropertyChangeListener(evt -> {
	    if (evt.getPropertyName().equals(GuiChangeEvents.EVENT_GUI_REFRESH_IPS_STATE)) {
		refreshed.add(evt.getNewValue());
	    }
	});
	assertTrue(service.setMMTConfigApplied(true));
	// default attributes need no MPU region
	assertTrue(service.addAppRegion(SRAM, 0x600, "Default"));
	assertEquals("__NULL", mpu.getValues().get("").get("MPU_Control"));
	assertNull(region(0, "Enable"));

	// 0x600 bytes need a 2KB region, the smallest power of two that holds them. Of its eight
	// 256-byte subregions the first six are used, so the top two are disabled: bits 6 and 7, 0xC0.
	assertTrue(service.updateAppRegion(SRAM, "Cacheability", "NonCacheable"));
	assertEquals("MPU_PRIVILEGED_DEFAULT", mpu.getValues().get("").get("MPU_Control"));
	assertEquals("MPU_REGION_ENABLE", region(0, "Enable"));
	assertEquals("0x20000000", region(0, "BaseAddress"));
	assertEquals("MPU_REGION_SIZE_2KB", region(0, "Size"));
	assertEquals("0xC0", region(0, "SubRegionDisable"));
	assertEquals("MPU_TEX_LEVEL1 MPU_ACCESS_NOT_CACHEABLE MPU_ACCESS_NOT_BUFFERABLE", tex(0));
	// The slot after the last written region is cleared to "__NULL".
	assertEquals("__NULL", region(1, "Enable"));
	// The refresh event names the IP whose values changed.
	assertTrue(refreshed.contains("CORTEX_M7_DEFAULT"));
    }

    @Test
    void addAppRegionErrors() {
	// The first call fails on its start, SRAM+0x10; the second on its size, 0x30 being 48 bytes;
	// the third because no memory region holds 0x30000000.
	assertFalse(service.addAppRegion(SRAM + 0x10, 0x20, "Default"));
	assertTrue(service.getErrorMsg().contains("IS NOT ALIGNED TO 32 BYTES"), service.getErrorMsg());
	assertFalse(service.addAppRegion(SRAM, 0x30, "Default"));
	assertTrue(service.getErrorMsg().contains("is not aligned to 32 bytes"), service.getErrorMsg());
	assertFalse(service.addAppRegion(0x30000000L, 0x20, "Default"));
	assertTrue(service.getErrorMsg().startsWith("Cannot find MemoryRegion"), service.getErrorMsg());
    }

    @Test
    void regionPastTheMpuCountIsRolledBack() {
	assertTrue(service.setMMTConfigApplied(true));
	String[][] attributes = { { "Cacheability", "NonCacheable" }, { "AP", "PrivRW" }, { "XN", "Y" } };
	// Eight app regions of 0x20 bytes at a 0x40 step each get a non-default attribute in turn, so
	// each needs its own MPU region.
	for (int i = 0; i < 8; i++) {
	    assertTrue(service.addAppRegion(SRAM + i * 0x40, 0x20, "Default"));
	    assertTrue(service.updateAppRegion(SRAM + i * 0x40, attributes[i % 3][0], attributes[i % 3][1]));
	}
	assertTrue(service.addAppRegion(SRAM + 0x200, 0x20, "Default"));
	// A ninth non-default region finds every MPU slot taken, so the update fails, and region 7
	// still holds the eighth, at SRAM + 7 * 0x40 = 0x200001C0.
	assertFalse(service.updateAppRegion(SRAM + 0x200, "XN", "Y"));
	assertEquals("No more MPU region available!", service.getErrorMsg());
	assertEquals("0x200001C0", region(7, "BaseAddress"));

	// the earlier regions stay: removing one renumbers the rest
	assertTrue(service.removeAppRegion(SRAM + 0x40));
	// Removing the app region at SRAM+0x40 moves the later regions down a slot, so region 1 now
	// holds SRAM+0x80 and slot 7 is cleared.
	assertEquals("0x20000080", region(1, "BaseAddress"));
	assertEquals("__NULL", region(7, "Enable"));
    }

    @Test
    void removeAppRegionDisablesTheMpu() {
	assertTrue(service.setMMTConfigApplied(true));
	assertTrue(service.addAppRegion(0x08000000L, 0x1000, "Default"));
	// Unlike one in SRAM, a Default region in flash at 0x08000000 gets an MPU region, read-only at
	// both privilege levels.
	assertEquals("MPU_REGION_PRIV_RO_URO", region(0, "AccessPermission"));
	assertTrue(service.removeAppRegion(0x08000000L));
	assertEquals("__NULL", mpu.getValues().get("").get("MPU_Control"));
	// Removing a start address that holds no app region returns false.
	assertFalse(service.removeAppRegion(0x08000000L));
    }

    @Test
    void updateAttributes() {
	assertTrue(service.setMMTConfigApplied(true));
	assertTrue(service.addAppRegion(SRAM, 0x100, "Default"));
	assertTrue(service.updateAppRegion(SRAM, "AP", "PrivRW"));
	assertTrue(service.updateAppRegion(SRAM, "XN", "Y"));
	assertTrue(service.updateAppRegion(SRAM, "Shareability", "Shareable"));
	assertEquals("MPU_REGION_PRIV_RW", region(0, "AccessPermission"));
	assertEquals("MPU_INSTRUCTION_ACCESS_DISABLE", region(0, "DisableExec"));
	assertEquals("MPU_ACCESS_SHAREABLE", region(0, "IsShareable"));
	// write policy and allocations apply to Advanced cacheability only
	assertFalse(service.updateAppRegion(SRAM, "WritePolicy", "WT"));
	// "Fast" is refused as a cacheability.
	assertFalse(service.updateAppRegion(SRAM, "Cacheability", "Fast"));
	assertTrue(service.updateAppRegion(SRAM, "Cacheability", "Advanced"));
	// Advanced starts from TEX 0 with both C and B set.
	assertEquals("MPU_TEX_LEVEL0 MPU_ACCESS_CACHEABLE MPU_ACCESS_BUFFERABLE", tex(0));
	assertTrue(service.updateAppRegion(SRAM, "WritePolicy", "WT"));
	assertTrue(service.updateAppRegion(SRAM, "ReadAllocate", "N"));
	// Write-through with no read allocation clears B.
	assertEquals("MPU_TEX_LEVEL0 MPU_ACCESS_CACHEABLE MPU_ACCESS_NOT_BUFFERABLE", tex(0));
	assertTrue(service.updateAppRegion(SRAM, "WriteAllocate", "Y"));
	// Adding write allocation gives the same encoding that NonCacheable gives in
	// addAppRegionWritesAlignedRegion.
	assertEquals("MPU_TEX_LEVEL1 MPU_ACCESS_NOT_CACHEABLE MPU_ACCESS_NOT_BUFFERABLE", tex(0));
	// back to the defaults: the MPU region goes
	for (String[] param : new String[][] { { "Cacheability", "WBRAWA" }, { "AP", "FullAccess" }, { "XN", "N" },
		{ "Shareability", "NonShareable" } }) {
	    assertTrue(service.updateAppRegion(SRAM, param[0], param[1]));
	}
	assertEquals("__NULL", mpu.getValues().get("").get("MPU_Control"));
    }

    @Test
    void applyUnapplyAndDeInit() {
	assertTrue(service.addAppRegion(0x08000000L, 0x1000, "Default"));
	// Before the configuration is applied, the IP holds no values at all.
	assertTrue(mpu.getValues().isEmpty());
	assertTrue(service.setMMTConfigApplied(true));
	// Applying writes the regions and makes isControlledByMMT true; unapplying makes it false
	// again.
	assertTrue(mpu.isControlledByMMT(null));
	assertEquals("0x08000000", region(0, "BaseAddress"));
	assertTrue(service.setMMTConfigApplied(false));
	assertFalse(mpu.isControlledByMMT(null));
	service.deInit();
	// After deInit the service refuses new regions.
	assertFalse(service.addAppRegion(SRAM, 0x20, "Default"));
    }

    @Test
    void encodingsAndSpecOneNumbering() {
	// With this parameter set to "1", keys get an "_S" suffix, numbering starts at region 1 with
	// region 0 left unwritten, and the number is written as MPU_REGION_NUMBERn.
	mpu.setParameterValue("default_mode_Activation", "1", "");
	assertTrue(service.setMMTConfigApplied(true));
	assertTrue(service.addAppRegion(0x90000000L, 0x100, "Default"));
	// The region at 0x00000000, though added second, becomes region 1, and the one at 0x90000000
	// becomes region 2.
	assertTrue(service.addAppRegion(0x00000000L, 0x100, "Default"));
	Map<String, String> first = mpu.getValues().get("Cortex_Memory_Protection_Unit_Region1_Settings_S");
	assertEquals("MPU_REGION_NUMBER1", first.get("Number_S"));
	assertEquals("0x00000000", first.get("BaseAddress_S"));
	// writable RAM in the write-through Code area is made write-back
	assertEquals("MPU_TEX_LEVEL1 MPU_ACCESS_CACHEABLE MPU_ACCESS_BUFFERABLE", first.get("TypeExtField_S") + " "
		+ first.get("IsCacheable_S") + " " + first.get("IsBufferable_S"));
	// external memory mapped at its physical address is non-cacheable
	Map<String, String> second = mpu.getValues().get("Cortex_Memory_Protection_Unit_Region2_Settings_S");
	assertEquals("MPU_ACCESS_NOT_CACHEABLE", second.get("IsCacheable_S"));
	assertNull(mpu.getValues().get("Cortex_Memory_Protection_Unit_Region0_Settings_S"));

	// Device_NGNRE gives TEX 2 while the region is non-shareable; made shareable, it becomes TEX 0
	// with B set and C clear, the ARMv7-M encoding for shareable device memory.
	assertTrue(service.updateAppRegion(0x90000000L, "Cacheability", "Device_NGNRE"));
	assertEquals("MPU_TEX_LEVEL2", second.get("TypeExtField_S"));
	assertTrue(service.updateAppRegion(0x90000000L, "Shareability", "Shareable"));
	assertEquals("MPU_TEX_LEVEL0 MPU_ACCESS_NOT_CACHEABLE MPU_ACCESS_BUFFERABLE", second.get("TypeExtField_S")
		+ " " + second.get("IsCacheable_S") + " " + second.get("IsBufferable_S"));
    }

    @Test
    void subregionsMaskTheSurplus() {
	assertTrue(service.setMMTConfigApplied(true));
	// 0xE0 bytes fit a 256-byte region of eight 32-byte subregions; seven are used, so only bit 7
	// is disabled, giving 0x80.
	assertTrue(service.addAppRegion(SRAM, 0xE0, "Default"));
	assertTrue(service.updateAppRegion(SRAM, "Cacheability", "WTRA"));
	assertEquals("MPU_REGION_SIZE_256B", region(0, "Size"));
	assertEquals("0x80", region(0, "SubRegionDisable"));
	assertEquals("MPU_TEX_LEVEL0 MPU_ACCESS_CACHEABLE MPU_ACCESS_NOT_BUFFERABLE", tex(0));
	// Region 1 being "__NULL" shows that one region suffices.
	assertEquals("__NULL", region(1, "Enable"));

	// a subregion is used when an app region overlaps it, even one lying inside it
	assertTrue(service.removeAppRegion(SRAM));
	assertTrue(service.addAppRegion(SRAM, 0x20, "Default"));
	assertTrue(service.updateAppRegion(SRAM, "Cacheability", "WTRA"));
	assertTrue(service.addAppRegion(SRAM + 0x800, 0x400, "Default"));
	assertTrue(service.updateAppRegion(SRAM + 0x800, "Cacheability", "NonCacheable"));
	assertTrue(service.addAppRegion(SRAM + 0xC20, 0x20, "Default"));
	assertTrue(service.updateAppRegion(SRAM + 0xC20, "Cacheability", "WTRA"));
	// The two WTRA regions, at SRAM and SRAM+0xC20, share one 4KB region of 512-byte subregions.
	// Subregion 0 holds the first and subregion 6 (0xC00 to 0xDFF) holds the second, while the
	// rest are disabled, including 4 and 5 under the non-cacheable region, which gives 0xBE.
	assertEquals("MPU_REGION_SIZE_4KB", region(0, "Size"));
	assertEquals("0xBE", region(0, "SubRegionDisable"));
    }

    @Test
    void regionsAreAlignedToTheirSize() {
	assertTrue(service.setMMTConfigApplied(true));
	assertTrue(service.addAppRegion(SRAM + 0x100, 0x300, "Default"));
	assertTrue(service.updateAppRegion(SRAM + 0x100, "Cacheability", "NonCacheable"));
	// 0x300 bytes from SRAM+0x100 can't form one aligned block, so they are split into 256 bytes
	// at 0x100 and 512 bytes at 0x200, ending at 0x3FF, with no third region.
	assertEquals("0x20000100 MPU_REGION_SIZE_256B", region(0, "BaseAddress") + " " + region(0, "Size"));
	assertEquals("0x20000200 MPU_REGION_SIZE_512B", region(1, "BaseAddress") + " " + region(1, "Size"));
	assertEquals("__NULL", region(2, "Enable"));
    }

    @Test
    void eachContextKeepsItsOwnRegions() throws Exception {
	Document data = DocumentBuilderFactory.newInstance().newDocumentBuilder()
		.parse(getClass().getResourceAsStream("/db/mcus.xml"));
	// The MCU is rebuilt from the bundled data with a second context named "Second" and with a
	// copy of the MCU's second IP element, renamed and tied to that context.
	Element mcuElement = (Element) data.getElementsByTagName("Mcu").item(0);
	Element context = data.createElement("Context");
	context.setAttribute("Name", "Second");
	mcuElement.insertBefore(context, mcuElement.getFirstChild());
	Element secondMpu = (Element) mcuElement.getElementsByTagName("IP").item(1).cloneNode(true);
	secondMpu.setAttribute("Name", "CORTEX_M7_SECOND");
	secondMpu.setAttribute("Contexts", "Second");
	mcuElement.appendChild(secondMpu);
	mcu = new Mcu(mcuElement);
	service = new MemoryMapService(mcu);

	assertTrue(service.setMMTConfigApplied(true));
	assertTrue(service.addAppRegion(SRAM, 0x100, "Default"));
	assertTrue(service.updateAppRegion(SRAM, "Cacheability", "NonCacheable"));
	// A region added under "Second" goes to the copied IP, while later changes to the Default one
	// stay in CORTEX_M7_DEFAULT; each is region 0 of its own IP.
	assertTrue(service.addAppRegion(0x08000000L, 0x1000, "Second"));
	assertTrue(service.updateAppRegion(SRAM, "XN", "Y"));
	assertTrue(service.setMMTConfigApplied(true));
	Map<String, String> second = mcu.getIP("CORTEX_M7_SECOND").getValues()
		.get("Cortex_Memory_Protection_Unit_Region0_Settings");
	assertEquals("0x08000000", second.get("BaseAddress"));
	assertEquals("0x20000000", mcu.getIP("CORTEX_M7_DEFAULT").getValues()
		.get("Cortex_Memory_Protection_Unit_Region0_Settings").get("BaseAddress"));
    }

    @Test
    void defaultAttributesFollowTheDefaultMemoryMap() {
	MPUBuilder builder = new MPUBuilderARMV7M(mcu, mcu, service);
	// Starts of the areas of the ARMv7-M default memory map, each checked for its default
	// cacheability and execute-never value.
	long[] areas = { 0x0L, 0x20000000L, 0x40000000L, 0x60000000L, 0x80000000L, 0xA0000000L, 0xE0000000L };
	Cacheability[] cacheability = { Cacheability.WTRA, Cacheability.WBRAWA, Cacheability.Device_NGNRE,
		Cacheability.WBRAWA, Cacheability.WTRA, Cacheability.Device_NGNRE, Cacheability.Device_NGNRE };
	XN[] xn = { XN.N, XN.N, XN.Y, XN.N, XN.N, XN.Y, XN.Y };
	for (int i = 0; i < areas.length; i++) {
	    assertEquals(cacheability[i], builder.getDefaultCacheability(areas[i]), Long.toHexString(areas[i]));
	    assertEquals(xn[i], builder.getDefaultXN(areas[i]), Long.toHexString(areas[i]));
	}
	// decodeAP with both arguments false gives read-only access at both privilege levels.
	assertEquals(MPUBuilder.AP.PrivRO_UnprivRO, builder.decodeAP(false, false));
    }
}
