/*
 * Builds a monitoring tab that places a read-only information panel beside four bar charts and
 * refreshes them from one shared application status. The constructor runs initialise, which
 * creates every child panel and assigns the fields. timer reads
 * Shared.controllerProcessInformation once per call and pushes that single snapshot into the
 * information panel and each chart, so all five views show the same sample. Byte counts are
 * converted to whole megabytes before they reach the memory charts.
 */
package art.servers.gui.components;

import art.library.gui.flat.FlatPanel;
import art.library.gui.flat.FlatSplitPane;
import art.library.gui.flat.FlatWindow;
import art.library.model.devices.application.ApplicationStatus;
import art.servers.Shared;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import javax.swing.JSplitPane;

public class PanelProcess extends PanelGeneric {

    // COMPONENTS
    private FlatWindow window = null;
    private FlatSplitPane flatSplitPane = null;
    private PanelProcess_Information panelSystem_Information = null;
    private PanelProcess_Chart panelSystem_CPU = null;
    private PanelProcess_Chart panelSystem_Memory = null;    
    private PanelProcess_Chart panelProcess_CPU = null;
    private PanelProcess_Chart panelProcess_Memory = null;    

    public PanelProcess(FlatWindow window) {
        this.window = window;
        initialise();
    }

    @Override
    public void selection() {

    }

    @Override
    public void deselection() {

    }

    @Override
    public void timer() {
        // Read once so every view below is fed from the same snapshot; status and its sub-objects
        // are dereferenced below without a null check.
        ApplicationStatus status = Shared.controllerProcessInformation.getApplicationStatus();

        // set information (en acumulado)
        if (panelSystem_Information != null) {
            panelSystem_Information.reload(status);
        }
        // system cpu %
        if (panelSystem_CPU != null) {
            // The load is a fraction, so 0.25 becomes 25.0; the one-argument reload keeps the
            // chart's 0 to 100 axis set at creation.
            panelSystem_CPU.reload(status.system.systemCpuLoad * 100.0);
        }
        // system memory
        if (panelSystem_Memory != null) {
            // Long division truncates to whole MB, e.g. 17,179,869,184 bytes / 1,048,576 = 16384,
            // which becomes the axis maximum; used is total minus free.
            long totalPhysicalMemory = status.system.totalPhysicalMemorySize / (1024 * 1024);
            long usedMemory = (status.system.totalPhysicalMemorySize - status.system.freePhysicalMemorySize) / (1024 * 1024);
            panelSystem_Memory.reload(totalPhysicalMemory, usedMemory);
        }
        // process cpu %
        if (panelProcess_CPU != null) {
            panelProcess_CPU.reload(status.system.processCpuLoad * 100.0);
        }
        // process memory
        if (panelProcess_Memory != null) {
            // For the process chart the axis top is the heap maximum rather than physical memory,
            // and the bar is usedMemory, both in whole MB.
            long totalPhysicalMemory = status.memory.heapMemoryUsage_max / (1024 * 1024);
            long usedMemory = status.memory.usedMemory / (1024 * 1024);
            panelProcess_Memory.reload(totalPhysicalMemory, usedMemory);
        }        
    }

    private void initialise() {

        // create components
        flatSplitPane = new FlatSplitPane();
        // SYSTEM
        FlatPanel panelInformation = new FlatPanel();
        panelSystem_Information = new PanelProcess_Information();
        // layout
        panelInformation.setLayout(new BorderLayout());
        panelInformation.add(panelSystem_Information, BorderLayout.CENTER);
        
        // PROCESS
        FlatPanel panelCharts = new FlatPanel();
        panelSystem_CPU = new PanelProcess_Chart("System %CPU", "System %CPU");
        panelSystem_Memory = new PanelProcess_Chart("System, used memory (MB)", "System, used memory (MB)");        
        panelProcess_CPU = new PanelProcess_Chart("Process %CPU", "Process %CPU");
        panelProcess_Memory = new PanelProcess_Chart("Process, used memory (MB)", "Process, used memory (MB)");        
        // layout
        panelCharts.setLayout(new GridLayout(2, 2));
        panelCharts.add(panelSystem_CPU);
        panelCharts.add(panelSystem_Memory);
        panelCharts.add(panelProcess_CPU);
        panelCharts.add(panelProcess_Memory);
        
        //
        // SPLIT PANEL
        //
        flatSplitPane.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
        flatSplitPane.setLeftComponent(panelInformation);
        flatSplitPane.setRightComponent(panelCharts);
        flatSplitPane.setOneTouchExpandable();
        flatSplitPane.changeDividerSize(16);
        // Every resize puts the divider back at 480 pixels, so the information panel keeps a fixed
        // width and a user's drag is undone on the next resize.
        flatSplitPane.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                flatSplitPane.setDividerLocation(480);
            }
        });

        //
        // this panel
        //
        setLayout(new BorderLayout());
        add(flatSplitPane, BorderLayout.CENTER);

    }

}
