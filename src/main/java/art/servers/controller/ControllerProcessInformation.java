/*
 * A background thread samples process and JVM metrics about once a second while the server is
 * enabled. It writes them into a single ApplicationStatus, created in the constructor, that
 * getApplicationStatus returns; the same instance is updated in place on every pass. On Windows
 * each pass first derives processorPercentage from the change in summed kernel and user times of
 * all listed processes. Four MXBean readers then fill the memory, thread, runtime and
 * operating-system sections, creating each on first use and stamping all of them with one
 * timestamp. Each step catches its own exceptions, so one failing source leaves the others
 * updating.
 */
package art.servers.controller;

import art.library.model.devices.application.ApplicationStatus;
import art.library.model.devices.application.status.ApplicationStatusMemory;
import art.library.model.devices.application.status.ApplicationStatusOperatingSystem;
import art.library.model.devices.application.status.ApplicationStatusRuntime;
import art.library.model.devices.application.status.ApplicationStatusThread;
import art.library.utils.windows.System32;
import art.library.utils.windows.SystemProcess;
import art.servers.Shared;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Process information
 */
public class ControllerProcessInformation extends Controller
{
	/**
	 * CPU cores
	 */
	public float cores = Runtime.getRuntime().availableProcessors();
	
	/**
	 * Time
	 */
	public long systemTime = 0;
	
	/**
	 * Time
	 */
	public long systemProcessesUsageTime = 0;
	
	/**
	 * CPU load. Percentage
	 */
	public long cpuLoadPercentage = 0;

	/**
	 * Processor percentage
	 */
	public double processorPercentage = 0;
	
	/**
	 * Name
	 */
	private String name = null;
	
	/**
	 * Status
	 */
	private ApplicationStatus status = null; 
	
	/**
	 * Constructor
	 */
	public ControllerProcessInformation()
	{
		this.name = Shared.getMessage ("Controller process information");
		setName ("Controller process information");
		status = new ApplicationStatus();
		// The thread starts inside the constructor, so sampling begins as soon as the object
		// exists.
		start();
	}
	
	/**
	 * Get status
	 * @return Status
	 */
	public ApplicationStatus getApplicationStatus()
	{
		// Returns the live object that run keeps updating, not a snapshot.
		return status;
	}
	
	/**
	 * Run
	 */
	public void run()
	{
		// Trace
		Shared.traceInformation (this.name, Shared.getMessage ("Starting"));
		
		while (!isInterrupted() && !exit)
		{
			long timestamp = System.currentTimeMillis();
			try
			{
				// While the server is disabled the loop still ticks each second but samples
				// nothing, so status keeps its last values.
				if (Shared.isServerEnabled()) update();
			}
			catch (Exception exception) {}
			// Subtracts the time the pass took so passes start about 1000 ms apart: a 250 ms pass
			// sleeps 750 ms, and a pass over 1000 ms does not sleep.
			long timetowait = 1000 - (System.currentTimeMillis() - timestamp);
			try
			{
				if (timetowait > 0) sleep (timetowait);
			}
			catch (Exception exception) {}
		}
		// Trace
		Shared.traceInformation (this.name, Shared.getMessage ("Finishing"));
	}
	
	/**
	 * Update
	 */
	public void update()
	{
		// Windows
		String os = System.getProperty ("os.name").toLowerCase();
		// Runs before the MXBean readers so processorPercentage is fresh when
		// operatingSystemMXBean falls back to it.
		if (os.contains ("windows")) windows();

		// One timestamp is shared by all four sections, so they can be matched as a single sample.
		long timestamp = System.currentTimeMillis();
		
		// MemoryMXBean
		memoryMXBean (status, timestamp);
		
		// ThreadMXBean
		threadMXBean (status, timestamp);
		
		// RuntimeMXBean
		runtimeMXBean (status, timestamp);
		
		// OperatingSystemMXBean
		operatingSystemMXBean (status, timestamp);
	}
	
	/**
	 * Windows
	 */
	private void windows()
	{
		try 
		{
			Hashtable <Integer, SystemProcess>systemProcesses = System32.listProcessesHashtable();
			long newsystemProcessesUsageTime = 0;
			long newsystemTime = System.currentTimeMillis();
			// Adds kernel and user time over every listed process, giving a system-wide busy
			// total.
			Enumeration <SystemProcess>enumeration = systemProcesses.elements(); 
			while (enumeration.hasMoreElements())
			{
				SystemProcess systemProcess = enumeration.nextElement();
				newsystemProcessesUsageTime += systemProcess.lpKernelTime + systemProcess.lpUserTime;
			}
			// The summed times and the wall clock are both differences from the previous call, and
			// the float cast makes the division floating point. A rise of 2000 in the sum over
			// 1000 ms on 4 cores gives 2000 / 1000 / 4 * 100 = 50. On the first call the previous
			// values are 0, so the interval runs from the epoch and the result is near zero. Equal
			// clock readings give infinity or NaN rather than an exception.
			processorPercentage = ((float) (newsystemProcessesUsageTime - systemProcessesUsageTime)) / 
			(newsystemTime - systemTime) / cores * 100f;  
			// A negative value arises when processes ending between samples take their times out
			// of the sum.
			if (processorPercentage < 0.0)
			{
				Shared.controllerProcessInformation.processorPercentage = 0.0;
			}
			// Stored only after a pass without exceptions; after a failure the old baseline stays,
			// and the next pass measures over the longer interval.
			systemTime = newsystemTime;
			systemProcessesUsageTime = newsystemProcessesUsageTime;
		}
		catch (Exception exception) {}
	}
	
	/**
	 * memoryMXBean
	 * @param status Status
	 * @param timestamp Timestamp
	 */
	private void memoryMXBean (ApplicationStatus status, long timestamp)
	{
		try
		{
			// MemoryMXBean
			MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();
			// Each section is created once and then overwritten field by field on every pass.
			if (status.memory == null) status.memory = new ApplicationStatusMemory();
			status.memory.timestamp = timestamp;
			
			MemoryUsage heapMemoryUsage = memoryMXBean.getHeapMemoryUsage();
			MemoryUsage nonheapMemoryUsage = memoryMXBean.getNonHeapMemoryUsage();
			status.memory.heapMemoryUsage_init = heapMemoryUsage.getInit();
			status.memory.heapMemoryUsage_max = heapMemoryUsage.getMax();
			status.memory.heapMemoryUsage_used = heapMemoryUsage.getUsed();
			status.memory.heapMemoryUsage_committed = heapMemoryUsage.getCommitted();
			status.memory.nonheapMemoryUsage_init = nonheapMemoryUsage.getInit();
			status.memory.nonheapMemoryUsage_max = nonheapMemoryUsage.getMax();
			status.memory.nonheapMemoryUsage_used = nonheapMemoryUsage.getUsed();
			status.memory.nonheapMemoryUsage_committed = nonheapMemoryUsage.getCommitted();
			// Committed heap plus used non-heap, so 256 MB committed heap and 40 MB used non-heap
			// give 296 MB.
			status.memory.usedMemory = status.memory.heapMemoryUsage_committed + status.memory.nonheapMemoryUsage_used;
		}
		catch (Exception exception) {}
	}
	
	/**
	 * threadMXBean
	 * @param status Status
	 * @param timestamp Timestamp
	 */
	private void threadMXBean (ApplicationStatus status, long timestamp)
	{
		try
		{
			// ThreadMXBean
			ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
			if (status.thread == null) status.thread = new ApplicationStatusThread();
			status.thread.timestamp = timestamp;
			
			status.thread.totalStartedThreadCount = threadMXBean.getTotalStartedThreadCount();
			status.thread.threadCount = threadMXBean.getThreadCount();
			status.thread.peakThreadCount = threadMXBean.getPeakThreadCount();
			status.thread.daemonThreadCount = threadMXBean.getDaemonThreadCount();
		}
		catch (Exception exception) {}
	}
	
	/**
	 * runtimeMXBean
	 * @param status Status
	 * @param timestamp Timestamp
	 */
	private void runtimeMXBean (ApplicationStatus status, long timestamp)
	{
		try
		{
			// RuntimeMXBean
			RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
			if (status.runtime == null) status.runtime = new ApplicationStatusRuntime();
			status.runtime.timestamp = timestamp;

			status.runtime.startTime = runtimeMXBean.getStartTime();
			status.runtime.upTime = runtimeMXBean.getUptime();
			status.runtime.userTimeZone = (String) runtimeMXBean.getSystemProperties().get ("Time zone");
			status.runtime.javaVmSpecificationVersion = (String) runtimeMXBean.getSystemProperties().get ("java.vm.specification.version");
			status.runtime.javaRuntimeVersion = (String) runtimeMXBean.getSystemProperties().get ("java.runtime.version");
			status.runtime.javaClassVersion = (String) runtimeMXBean.getSystemProperties().get ("java.class.version");
			status.runtime.userCountry = (String) runtimeMXBean.getSystemProperties().get ("user.country");
			status.runtime.userLanguage = (String) runtimeMXBean.getSystemProperties().get ("user.language");
			status.runtime.userTimeZone = (String) runtimeMXBean.getSystemProperties().get ("user.timezone");
		}
		catch (Exception exception) {}
	}

	/**
	 * operatingSystemMXBean
	 * @param status Status
	 * @param timestamp Timestamp
	 */
	private void operatingSystemMXBean (ApplicationStatus status, long timestamp)
	{
		try
		{
			// Operating System Bean
			OperatingSystemMXBean operatingSystemMXBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
			if (status.system == null) status.system = new ApplicationStatusOperatingSystem();
			status.system.timestamp = timestamp;

			status.system.committedVirtualMemorySize = operatingSystemMXBean.getCommittedVirtualMemorySize();
			status.system.name = operatingSystemMXBean.getName();
			status.system.version = operatingSystemMXBean.getVersion();
			status.system.arch = operatingSystemMXBean.getArch();
			status.system.freePhysicalMemorySize = operatingSystemMXBean.getFreePhysicalMemorySize();
			status.system.freeSwapSpaceSize = operatingSystemMXBean.getFreeSwapSpaceSize();
			status.system.processCpuLoad = operatingSystemMXBean.getProcessCpuLoad();
			// CPU time in nanoseconds divided by the processor count, so 8,000,000,000 ns on 4
			// processors is stored as 2,000,000,000.
			status.system.processCpuTime = operatingSystemMXBean.getProcessCpuTime() / operatingSystemMXBean.getAvailableProcessors();
			status.system.systemCpuLoad = operatingSystemMXBean.getSystemCpuLoad();
			status.system.totalPhysicalMemorySize = operatingSystemMXBean.getTotalPhysicalMemorySize();
			status.system.totalSwapSpaceSize = operatingSystemMXBean.getTotalSwapSpaceSize();
			// Load average per processor, so 2.0 on 4 processors gives 0.5. Where no load average
			// exists the bean reports a negative value, which stays negative after the division.
			// The check at the end then stores processorPercentage, a percentage rather than a
			// load.
			status.system.systemLoadAverage = operatingSystemMXBean.getSystemLoadAverage() / operatingSystemMXBean.getAvailableProcessors();
			status.system.availableProcessors = operatingSystemMXBean.getAvailableProcessors();
			status.system.totalPhysicalMemorySize = operatingSystemMXBean.getTotalPhysicalMemorySize();
			// Load average not available (Windows): the processor percentage of the processes instead
			if (status.system.systemLoadAverage < 0) status.system.systemLoadAverage = processorPercentage;
		}
		catch (Exception exception) {}
	}
}
