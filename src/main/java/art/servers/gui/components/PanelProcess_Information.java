/*
 * Shows the fields of an ApplicationStatus snapshot as read-only label/value rows on four tabs:
 * system, process runtime, process memory and threads. The constructor runs initialise first,
 * which creates the four FlatTableInput fields and registers each row label. reload then fills
 * those rows by the same labels, formatting dates, durations, percentages and megabyte counts as
 * strings. Labels go through Shared.getMessage in both methods, so a label added in initialise and
 * the one set in reload must be written identically, spacing included. reload keeps no state
 * between calls and builds fresh formatters each time.
 */
package art.servers.gui.components;

import art.library.gui.flat.FlatPanel;
import art.library.gui.flat.FlatTabbedPane;
import art.library.gui.flat.FlatTableInput;
import art.library.model.devices.application.ApplicationStatus;
import art.library.utils.common.DateUtils;
import art.servers.Shared;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

public class PanelProcess_Information extends FlatPanel {

    // COMPONENTS
    private FlatTableInput tableSystem = null;
    /**
     * One table per tab; each stays null until initialise runs, and reload uses them without
     * checks.
     */
    private FlatTableInput tableRuntime = null;
    private FlatTableInput tableMemory = null;
    private FlatTableInput tableThreads = null;

    public PanelProcess_Information() {
        initialise();
    }

    /**
     *
     * @param status
     */
    public void reload(ApplicationStatus status) {
        
        // Simple date format
        SimpleDateFormat dateFormat = new SimpleDateFormat(Shared.getMessage("dd/MM/yyyy HH:mm:ss"));
        // Groups thousands and keeps up to two decimals; the MB values are whole after long
        // division, so 16384 prints as 16,384 with the default locale's grouping separator.
        DecimalFormat numberFormat = new DecimalFormat("###,###.##");
        
        // SYSTEM
        tableSystem.setValue(Shared.getMessage("Timestamp"), dateFormat.format(status.system.timestamp));
        tableSystem.setValue(Shared.getMessage("Name"), status.system.name);
        tableSystem.setValue(Shared.getMessage("Version"), status.system.version);
        tableSystem.setValue(Shared.getMessage("Architecture"), status.system.arch);
        tableSystem.setValue(Shared.getMessage("Available processors"), status.system.availableProcessors);
        // The load fraction is shown as a percentage with one decimal, e.g. 0.4567 becomes 45.7;
        // the average row below is printed without multiplying by 100.
        tableSystem.setValue(Shared.getMessage("System cpu current"), String.format("%.1f", status.system.systemCpuLoad * 100.0));
        tableSystem.setValue(Shared.getMessage("System cpu average"), String.format("%.1f", status.system.systemLoadAverage));
        tableSystem.setValue(Shared.getMessage("Total physical memory size"), numberFormat.format(status.system.totalPhysicalMemorySize / (1024 * 1024)));
        // Used is derived as total minus free before converting, e.g. (17,179,869,184 -
        // 4,294,967,296) / 1,048,576 = 12288 MB; every division by 1024 * 1024 truncates.
        tableSystem.setValue(Shared.getMessage("Used physical memory size"), numberFormat.format((status.system.totalPhysicalMemorySize - status.system.freePhysicalMemorySize) / (1024 * 1024)));
        tableSystem.setValue(Shared.getMessage("Free physical memory size"), numberFormat.format(status.system.freePhysicalMemorySize / (1024 * 1024)));
        tableSystem.setValue(Shared.getMessage("Committed virtual memory size"), numberFormat.format(status.system.committedVirtualMemorySize / (1024 * 1024)));
        tableSystem.setValue(Shared.getMessage("Total swap space size"), numberFormat.format(status.system.totalSwapSpaceSize / (1024 * 1024)));
        tableSystem.setValue(Shared.getMessage("Free swap space size"), numberFormat.format(status.system.freeSwapSpaceSize / (1024 * 1024)));

        // RUNTIME
        tableRuntime.setValue(Shared.getMessage("Timestamp"), dateFormat.format(status.runtime.timestamp));
        tableRuntime.setValue(Shared.getMessage("Start time"), dateFormat.format(status.runtime.startTime));
        // upTime goes to DateUtils.getTimeddHHMMSS unscaled, while processCpuTime on the next line
        // is divided by 1,000,000 first, so both reach the same scale.
        tableRuntime.setValue(Shared.getMessage("Up time"), DateUtils.getTimeddHHMMSS(status.runtime.upTime));
        tableRuntime.setValue(Shared.getMessage("Process cpu time"), DateUtils.getTimeddHHMMSS(status.system.processCpuTime / (1000000)));
        tableRuntime.setValue(Shared.getMessage("Process cpu current"), String.format("%.1f", status.system.processCpuLoad * 100.0));
        // Average CPU share over the process lifetime: processCpuTime 30,000,000,000 scales to
        // 30000, and with upTime 60000 this gives 100 * 30000 / 60000 = 50.0. The cast to double
        // keeps the fraction, which integer division would drop.
        tableRuntime.setValue(Shared.getMessage("Process cpu average"), String.format("%.1f", 100.0 * (((double)status.system.processCpuTime/1000000)/status.runtime.upTime)));        
        tableRuntime.setValue(Shared.getMessage("Java specification version"), status.runtime.javaVmSpecificationVersion);
        tableRuntime.setValue(Shared.getMessage("Java runtime version"), status.runtime.javaRuntimeVersion);
        // The label has two spaces between class and version, matching the row added in
        // initialise; since rows are addressed by label, both strings must change together.
        tableRuntime.setValue(Shared.getMessage("Java class  version"), status.runtime.javaClassVersion);
        tableRuntime.setValue(Shared.getMessage("Time zone"), status.runtime.userTimeZone);
        tableRuntime.setValue(Shared.getMessage("Country"), status.runtime.userCountry);
        tableRuntime.setValue(Shared.getMessage("Language"), status.runtime.userLanguage);
        
        // MEMORY
        tableMemory.setValue(Shared.getMessage("Timestamp"), dateFormat.format(status.memory.timestamp));
        // Every memory figure here is in bytes and shown as whole MB through the same truncating
        // division.
        tableMemory.setValue(Shared.getMessage("Used memory"), numberFormat.format(status.memory.usedMemory / (1024 * 1024)));
        tableMemory.setValue(Shared.getMessage("Heap memory usage init"), numberFormat.format(status.memory.heapMemoryUsage_init / (1024 * 1024)));
        tableMemory.setValue(Shared.getMessage("Heap memory usage used"), numberFormat.format(status.memory.heapMemoryUsage_used / (1024 * 1024)));
        tableMemory.setValue(Shared.getMessage("Heap memory usage commited"), numberFormat.format(status.memory.heapMemoryUsage_committed / (1024 * 1024)));
        tableMemory.setValue(Shared.getMessage("Heap memory usage max"), numberFormat.format(status.memory.heapMemoryUsage_max / (1024 * 1024)));
        tableMemory.setValue(Shared.getMessage("Non heap memory usage init"), numberFormat.format(status.memory.nonheapMemoryUsage_init / (1024 * 1024)));
        tableMemory.setValue(Shared.getMessage("Non heap memory usage used"), numberFormat.format(status.memory.nonheapMemoryUsage_used / (1024 * 1024)));
        tableMemory.setValue(Shared.getMessage("Non heap memory usage commited"), numberFormat.format(status.memory.nonheapMemoryUsage_committed / (1024 * 1024)));
        tableMemory.setValue(Shared.getMessage("Non heap memory usage max"), numberFormat.format(status.memory.nonheapMemoryUsage_max / (1024 * 1024)));

        // THREAD
        tableThreads.setValue(Shared.getMessage("Timestamp"), dateFormat.format(status.thread.timestamp));
        // Thread counts also go through numberFormat, so 1234 threads shows as 1,234.
        tableThreads.setValue(Shared.getMessage("Thread count"), numberFormat.format(status.thread.threadCount));
        tableThreads.setValue(Shared.getMessage("Peak thread count"), numberFormat.format(status.thread.peakThreadCount));
        tableThreads.setValue(Shared.getMessage("Total started thread count"), numberFormat.format(status.thread.totalStartedThreadCount));
        tableThreads.setValue(Shared.getMessage("Daemon thread count"), numberFormat.format(status.thread.daemonThreadCount));

    }

    private void initialise() {

        // Empty panel placed in the NORTH slot at the end; nothing is ever added to it.
        FlatPanel panelTop = new FlatPanel();
        
        FlatPanel panelTabs = new FlatPanel();
        FlatTabbedPane flatTabbedPane = new FlatTabbedPane();

        /* ************************************************************** */
        FlatPanel panelSystem = new FlatPanel();

        // Each table lists its rows in the order they are added; setMeasurementUnits below refers
        // to them by the same label strings.
        tableSystem = new FlatTableInput(250);
        tableSystem.addTextField(Shared.getMessage("Timestamp"), 22);
        tableSystem.addTextField(Shared.getMessage("Name"), 22);
        tableSystem.addTextField(Shared.getMessage("Version"), 22);
        tableSystem.addTextField(Shared.getMessage("Architecture"), 22);
        tableSystem.addTextField(Shared.getMessage("Available processors"), 22);
        tableSystem.addTextField(Shared.getMessage("System cpu current"), 22);
        tableSystem.addTextField(Shared.getMessage("System cpu average"), 22);
        tableSystem.addTextField(Shared.getMessage("Total physical memory size"), 22);
        tableSystem.addTextField(Shared.getMessage("Used physical memory size"), 22);
        tableSystem.addTextField(Shared.getMessage("Free physical memory size"), 22);
        tableSystem.addTextField(Shared.getMessage("Committed virtual memory size"), 22);
        tableSystem.addTextField(Shared.getMessage("Total swap space size"), 22);
        tableSystem.addTextField(Shared.getMessage("Free swap space size"), 22);
        tableSystem.setMeasurementUnits(Shared.getMessage("System cpu current"), Shared.getMessage("%"), 100, 0);
        tableSystem.setMeasurementUnits(Shared.getMessage("System cpu average"), Shared.getMessage("%"), 100, 0);
        tableSystem.setMeasurementUnits(Shared.getMessage("Total physical memory size"), Shared.getMessage("MB"), 100, 0);
        tableSystem.setMeasurementUnits(Shared.getMessage("Used physical memory size"), Shared.getMessage("MB"), 100, 0);
        tableSystem.setMeasurementUnits(Shared.getMessage("Free physical memory size"), Shared.getMessage("MB"), 100, 0);
        tableSystem.setMeasurementUnits(Shared.getMessage("Committed virtual memory size"), Shared.getMessage("MB"), 100, 0);
        tableSystem.setMeasurementUnits(Shared.getMessage("Total swap space size"), Shared.getMessage("MB"), 100, 0);
        tableSystem.setMeasurementUnits(Shared.getMessage("Free swap space size"), Shared.getMessage("MB"), 100, 0);
        // Rows are display-only, so values change only through reload.
        tableSystem.setEditable(false);
        tableSystem.revalidate();

        panelSystem.setLayout(new BorderLayout());
        // Preferred height is the table's height plus one pixel; width 0 leaves the width to the
        // BorderLayout parent.
        panelSystem.setPreferredSize(new Dimension(0, tableSystem.getDimensionHeight()+1));
        panelSystem.add(tableSystem.getScrollPane(), BorderLayout.CENTER);
        flatTabbedPane.addTab(Shared.getMessage("System"), panelSystem);
        /* **************************************************************** */

        /* **************************************************************** */
        FlatPanel panelRuntime = new FlatPanel();

        tableRuntime = new FlatTableInput(250);
        tableRuntime.addTextField(Shared.getMessage("Timestamp"), 22);
        tableRuntime.addTextField(Shared.getMessage("Start time"), 22);
        tableRuntime.addTextField(Shared.getMessage("Up time"), 22);
        tableRuntime.addTextField(Shared.getMessage("Process cpu time"), 22);
        tableRuntime.addTextField(Shared.getMessage("Process cpu current"), 22);
        tableRuntime.addTextField(Shared.getMessage("Process cpu average"), 22);
        tableRuntime.addTextField(Shared.getMessage("Java specification version"), 22);
        tableRuntime.addTextField(Shared.getMessage("Java runtime version"), 22);
        tableRuntime.addTextField(Shared.getMessage("Java class  version"), 22);
        tableRuntime.addTextField(Shared.getMessage("Time zone"), 22);
        tableRuntime.addTextField(Shared.getMessage("Country"), 22);
        tableRuntime.addTextField(Shared.getMessage("Language"), 22);
        // Both duration rows are filled with DateUtils.getTimeddHHMMSS output in reload; these
        // strings only label the format shown.
        tableRuntime.setMeasurementUnits(Shared.getMessage("Up time"), Shared.getMessage("d,HH:mm:ss"), 100, 0);
        tableRuntime.setMeasurementUnits(Shared.getMessage("Process cpu time"), Shared.getMessage("d, HH:mm:ss"), 100, 0);
        tableRuntime.setMeasurementUnits(Shared.getMessage("Process cpu current"), Shared.getMessage("%"), 100, 0);
        tableRuntime.setMeasurementUnits(Shared.getMessage("Process cpu average"), Shared.getMessage("%"), 100, 0);
        tableRuntime.setEditable(false);
        tableRuntime.revalidate();

        panelRuntime.setLayout(new BorderLayout());
        // Same sizing rule as the system tab: table height plus one pixel.
        panelRuntime.setPreferredSize(new Dimension(0, tableRuntime.getDimensionHeight()+1));
        panelRuntime.add(tableRuntime.getScrollPane(), BorderLayout.CENTER);
        flatTabbedPane.addTab(Shared.getMessage("Process runtime"), panelRuntime);
        /* **************************************************************** */

        /* **************************************************************** */
        FlatPanel panelMemory = new FlatPanel();

        tableMemory = new FlatTableInput(250);
        tableMemory.addTextField(Shared.getMessage("Timestamp"), 22);
        tableMemory.addTextField(Shared.getMessage("Used memory"), 22);
        tableMemory.addTextField(Shared.getMessage("Heap memory usage init"), 22);
        tableMemory.addTextField(Shared.getMessage("Heap memory usage used"), 22);
        tableMemory.addTextField(Shared.getMessage("Heap memory usage commited"), 22);
        tableMemory.addTextField(Shared.getMessage("Heap memory usage max"), 22);
        tableMemory.addTextField(Shared.getMessage("Non heap memory usage init"), 22);
        tableMemory.addTextField(Shared.getMessage("Non heap memory usage used"), 22);
        tableMemory.addTextField(Shared.getMessage("Non heap memory usage commited"), 22);
        tableMemory.addTextField(Shared.getMessage("Non heap memory usage max"), 22);
        tableMemory.setMeasurementUnits(Shared.getMessage("Heap memory usage init"), Shared.getMessage("MB"), 100, 0);
        tableMemory.setMeasurementUnits(Shared.getMessage("Heap memory usage used"), Shared.getMessage("MB"), 100, 0);
        tableMemory.setMeasurementUnits(Shared.getMessage("Heap memory usage commited"), Shared.getMessage("MB"), 100, 0);
        tableMemory.setMeasurementUnits(Shared.getMessage("Heap memory usage max"), Shared.getMessage("MB"), 100, 0);
        tableMemory.setMeasurementUnits(Shared.getMessage("Non heap memory usage init"), Shared.getMessage("MB"), 100, 0);
        tableMemory.setMeasurementUnits(Shared.getMessage("Non heap memory usage used"), Shared.getMessage("MB"), 100, 0);
        tableMemory.setMeasurementUnits(Shared.getMessage("Non heap memory usage commited"), Shared.getMessage("MB"), 100, 0);
        tableMemory.setMeasurementUnits(Shared.getMessage("Non heap memory usage max"), Shared.getMessage("MB"), 100, 0);
        tableMemory.setEditable(false);
        tableMemory.revalidate();

        panelMemory.setLayout(new BorderLayout());
        panelMemory.setPreferredSize(new Dimension(0, tableMemory.getDimensionHeight()+1));
        panelMemory.add(tableMemory.getScrollPane(), BorderLayout.CENTER);
        flatTabbedPane.addTab(Shared.getMessage("Process memory"), panelMemory);
        /* **************************************************************** */
        
        /* **************************************************************** */
        FlatPanel panelThreads = new FlatPanel();

        // Thread rows hold plain counts, so no measurement units are set on this table.
        tableThreads = new FlatTableInput(250);
        tableThreads.addTextField(Shared.getMessage("Timestamp"), 22);
        tableThreads.addTextField(Shared.getMessage("Total started thread count"), 22);
        tableThreads.addTextField(Shared.getMessage("Thread count"), 22);
        tableThreads.addTextField(Shared.getMessage("Peak thread count"), 22);
        tableThreads.addTextField(Shared.getMessage("Daemon thread count"), 22);
        tableThreads.setEditable(false);
        tableThreads.revalidate();

        panelThreads.setLayout(new BorderLayout());
        panelThreads.setPreferredSize(new Dimension(0, tableThreads.getDimensionHeight()+1));
        panelThreads.add(tableThreads.getScrollPane(), BorderLayout.CENTER);
        flatTabbedPane.addTab(Shared.getMessage("Process threads"), panelThreads);
        /* **************************************************************** */

        panelTabs.setLayout(new BorderLayout());
        // Height is taken from tableSystem, which has the most rows (13, against 12, 10 and 5 in
        // the other tabs).
        panelTabs.setPreferredSize(new Dimension(0, tableSystem.getDimensionHeight()+1));
        panelTabs.add(flatTabbedPane, BorderLayout.CENTER);

        //
        // this panel
        //
        setLayout(new BorderLayout());
        // NORTH gets only panelTop's preferred height, and panelTabs in CENTER takes the remaining
        // space.
        add(panelTop, BorderLayout.NORTH);
        add(panelTabs, BorderLayout.CENTER);

    }
}
