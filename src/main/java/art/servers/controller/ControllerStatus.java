/*
 * Keeps an Application's status record current by sampling the JVM and operating-system management
 * beans on its own thread. Each pass of run fills the memory, thread, runtime and system sections
 * of the status, derives threshold alarms from them, clears the offline alarm, moves the update
 * timestamps forward and writes the application through the shared model, then sleeps out the rest
 * of the heartbeat. The samplers must run before updateAlarms, which reads the sections they fill.
 * Exceptions in each step are caught and ignored, and the loop carries on.
 */
package art.servers.controller;

import art.library.model.devices.application.Application;
import art.library.model.devices.application.ApplicationAlarms;
import art.library.model.devices.application.ApplicationInformation;
import art.library.model.devices.application.ApplicationStatus;
import art.library.model.devices.application.status.ApplicationStatusMemory;
import art.library.model.devices.application.status.ApplicationStatusOperatingSystem;
import art.library.model.devices.application.status.ApplicationStatusRuntime;
import art.library.model.devices.application.status.ApplicationStatusThread;
import art.library.utils.synchro.Mutex;
import art.servers.Shared;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;

import javax.management.MBeanServerConnection;

/**
 * The Class ControllerStatus.
 */
public class ControllerStatus extends Controller {

	/**
	 * Application whose status sections, alarms and timestamps are rewritten on every pass of run.
	 */
	private Application application = null;
	/**
	 * Held for writing around each model update so persistence calls made through this controller
	 * do not overlap.
	 */
	private Mutex mutexPersistance = new Mutex();

  /**
   * Instantiates a new status controller.
   *
   * @param application the application
   */
  public ControllerStatus(Application application) {
		super();
		setName("Controller status");
		this.application = application;
		try {
			//Start
			ApplicationStatus status = application.getDeviceStatus();
			// Records the start time once at construction; if the status cannot be obtained the
			// exception is ignored and started stays unset.
			status.started = System.currentTimeMillis();
		} catch (Exception e) {
		}
	}

	/**
	 * Gets the application.
	 *
	 * @return the application
	 */
	public Application getApplication() {
		return application;
	}

	/**
	 * Gets the alarms.
	 *
	 * @return the alarms
	 */
	public int getAlarms() {
		return 0;
	}

	/**
	 * Run.
	 */
	public void run() {

	  // Information
		try {
		  //Information
			Application[] timelessApplication = Shared.model.getApplication(0l);
			// Copies the information block from the first application returned by the model for
			// key 0; on any failure the existing information is kept.
			this.application.information = timelessApplication[0].information;
		} catch (Exception e) {
		}

		//Trace.
		Shared.traceInformation(getName(), "Starting");

		//Loop
		long lastTimestamp = System.currentTimeMillis();
		// Runs until the thread is interrupted or the inherited exit flag is set.
		while ((!this.isInterrupted()) && (!exit)) {
			lastTimestamp = System.currentTimeMillis();

			//Set status information.
			memoryMXBean(application, lastTimestamp);
			// Each sampler creates its status section on first use, so these calls also initialise
			// status.memory, thread, runtime and system before updateAlarms reads them.
			threadMXBean(application, lastTimestamp);
			runtimeMXBean(application, lastTimestamp);
			operatingSystemMXBean(application, lastTimestamp);
			updateAlarms(application, lastTimestamp);

			//Set status.
			application.setAlarm("alarm_offline", false);

			//Timestamps always increase.
			if (application.getLastTimestampStatusUpdate() > lastTimestamp) {
				// If the stored value is ahead of the clock, for example stored 1000 and now 990,
				// it becomes 1001 instead of going back to 990, so readers comparing timestamps
				// still see a newer update.
				application.setLastTimestampStatusUpdate(application.getLastTimestampStatusUpdate() + 1);
			} else {
				application.setLastTimestampStatusUpdate(lastTimestamp);
			}

			// Same forward-only rule as above, applied to the general update timestamp.
			if (application.getLastTimestampUpdate() > lastTimestamp) {
				application.setLastTimestampUpdate(application.getLastTimestampUpdate() + 1);
			} else {
				application.setLastTimestampUpdate(lastTimestamp);
			}

			//Persist information.
			updatePersistence(application);

			//Time to wait.
			long timetowait = application.getDeviceInformation().hearbeat - (System.currentTimeMillis() - lastTimestamp);
			// Waits the heartbeat minus the time this pass took; with a heartbeat of 5000 ms and a
			// 120 ms pass it sleeps 4880 ms, and a pass longer than the heartbeat starts the next
			// one at once.
			if (timetowait > 0) {
				try {
					sleep(timetowait);
				} catch (Exception e2) {
					//Nothing to do.
				}
			}
		}

		//Trace.
		Shared.traceInformation(getName(), "Finishing");
	}

	//-------------------------------------------------------------------------------------------------------------------
	// SQL
	//-------------------------------------------------------------------------------------------------------------------

	private void updatePersistence(Application application) {
		// The lock is released in finally, so a failing model update cannot leave it held.
		mutexPersistance.lockWrite();
		try {
			Shared.model.updateApplication(application);
		} catch (Exception e) {
		} finally {
			mutexPersistance.releaseWrite();
		}
	}

	//-------------------------------------------------------------------------------------------------------------------
	// Sources.
	//-------------------------------------------------------------------------------------------------------------------

	private void memoryMXBean(Application application, long timestamp) {
		try {

			//Source
			MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();

			//Initialization.
			ApplicationStatus status = application.getDeviceStatus();
			// Section is created lazily and then reused, so its fields are overwritten in place on
			// later passes.
			if (status.memory == null) {
				status.memory = new ApplicationStatusMemory();
			}

			//Memory.
			status.memory.timestamp = timestamp;
			MemoryUsage heapMemoryUsage = memoryMXBean.getHeapMemoryUsage();
			MemoryUsage nonheapMemoryUsage = memoryMXBean.getNonHeapMemoryUsage();
			// Values are copied straight from the JMX MemoryUsage snapshots in bytes; max may be
			// -1 when the JVM defines no limit.
			status.memory.heapMemoryUsage_init = heapMemoryUsage.getInit();
			status.memory.heapMemoryUsage_max = heapMemoryUsage.getMax();
			status.memory.heapMemoryUsage_used = heapMemoryUsage.getUsed();
			status.memory.heapMemoryUsage_committed = heapMemoryUsage.getCommitted();
			status.memory.nonheapMemoryUsage_init = nonheapMemoryUsage.getInit();
			status.memory.nonheapMemoryUsage_max = nonheapMemoryUsage.getMax();
			status.memory.nonheapMemoryUsage_used = nonheapMemoryUsage.getUsed();
			status.memory.nonheapMemoryUsage_committed = nonheapMemoryUsage.getCommitted();

		} catch (Exception e) {
		}
	}

	private void threadMXBean(Application application, long timestamp) {
		try {

			//Source
			ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();

			//Initialization.
			ApplicationStatus status = application.getDeviceStatus();
			if (status.thread == null) {
				status.thread = new ApplicationStatusThread();
			}

			//Threads.
			status.thread.timestamp = timestamp;
			// Thread ids are taken once; a thread that ends before it is queried is handled inside
			// the loop.
			long[] threadsid = threadMXBean.getAllThreadIds();
			long threadCpuTime = 0;
			long threadUserTime = 0;
			for (long threadid : threadsid) {
				try {
					//Thread objects.
					long currentThreadCpuTime = threadMXBean.getThreadCpuTime(threadid);
					long currentThreadUserTime = threadMXBean.getThreadUserTime(threadid);

					//Sum.
					if (currentThreadCpuTime > 0) {
						threadCpuTime += currentThreadCpuTime;
					}
					if (currentThreadUserTime > 0) {
						threadUserTime += currentThreadUserTime;
					}

				} catch (Exception e2) {
				}
			}

			//Set.
			status.thread.totalStartedThreadCount = threadMXBean.getTotalStartedThreadCount();
			status.thread.threadCount = threadMXBean.getThreadCount();
			status.thread.peakThreadCount = threadMXBean.getPeakThreadCount();
			status.thread.daemonThreadCount = threadMXBean.getDaemonThreadCount();
		} catch (Exception e) {
		}
	}

	/**
	 * Fills the runtime section from RuntimeMXBean uptime, start time and selected system
	 * properties.
	 */
	private void runtimeMXBean(Application application, long timestamp) {
		try {

			//Source
			RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();

			//Initialization.
			ApplicationStatus status = application.getDeviceStatus();
			if (status.runtime == null) {
				status.runtime = new ApplicationStatusRuntime();
			}

			//Runtime.
			status.runtime.timestamp = timestamp;
			status.runtime.startTime = runtimeMXBean.getStartTime();

			//Set.
			status.runtime.upTime = runtimeMXBean.getUptime();

			//Set.
			status.runtime.userTimeZone = (String)runtimeMXBean.getSystemProperties().get("os.timezone");
			// A property missing from the system properties map yields null in the matching field.
			status.runtime.javaVmSpecificationVersion = (String)runtimeMXBean.getSystemProperties().get("java.vm.specification.version");
			status.runtime.javaRuntimeVersion = (String)runtimeMXBean.getSystemProperties().get("java.runtime.version");
			status.runtime.javaClassVersion = (String)runtimeMXBean.getSystemProperties().get("java.class.version");
			status.runtime.userCountry = (String)runtimeMXBean.getSystemProperties().get("user.country");
			status.runtime.userLanguage = (String)runtimeMXBean.getSystemProperties().get("user.language");
			status.runtime.userTimeZone = (String)runtimeMXBean.getSystemProperties().get("user.timezone");

		} catch (Exception e) {
		}
	}

	/**
	 * Process CPU time and System.nanoTime from the previous fallback sample, kept across passes
	 * so the next call can measure the difference; 0 means no sample has been taken yet.
	 */
	private long nanoBefore = 0;
	private long cpuBefore = 0;

	private void operatingSystemMXBean(Application application, long timestamp) {
		try {

		    //Source.
			OperatingSystemMXBean operatingSystemMXBean = (OperatingSystemMXBean)ManagementFactory.getOperatingSystemMXBean();

			//Initialization.
			ApplicationStatus status = application.getDeviceStatus();
			if (status.system== null) {
				status.system = new ApplicationStatusOperatingSystem();
			}

			//Data.
			status.system.timestamp = timestamp;

			status.system.committedVirtualMemorySize = operatingSystemMXBean.getCommittedVirtualMemorySize();
			status.system.freePhysicalMemorySize = operatingSystemMXBean.getFreePhysicalMemorySize();
			status.system.freeSwapSpaceSize = operatingSystemMXBean.getFreeSwapSpaceSize();
			status.system.processCpuLoad = operatingSystemMXBean.getProcessCpuLoad();
			status.system.processCpuTime = operatingSystemMXBean.getProcessCpuTime();
			status.system.systemCpuLoad = operatingSystemMXBean.getSystemCpuLoad();
			status.system.totalPhysicalMemorySize = operatingSystemMXBean.getTotalPhysicalMemorySize();
			status.system.totalSwapSpaceSize = operatingSystemMXBean.getTotalSwapSpaceSize();
			status.system.systemLoadAverage = operatingSystemMXBean.getSystemLoadAverage();

			status.system.availableProcessors = operatingSystemMXBean.getAvailableProcessors();
			status.system.totalPhysicalMemorySize = operatingSystemMXBean.getTotalPhysicalMemorySize();
			status.system.name = operatingSystemMXBean.getName();
			status.system.version = operatingSystemMXBean.getVersion();
			status.system.arch = operatingSystemMXBean.getArch();

			//Load average not available, calculate it from the process cpu time.
		    if (status.system.systemLoadAverage == -1) {
		        MBeanServerConnection mbsc = ManagementFactory.getPlatformMBeanServer();
		        // Proxy to the same operating-system bean obtained through the platform MBean
		        // server.
		        OperatingSystemMXBean osMBean = ManagementFactory.newPlatformMXBeanProxy(mbsc, ManagementFactory.OPERATING_SYSTEM_MXBEAN_NAME, OperatingSystemMXBean.class);

		        //Reset.
		        if (nanoBefore == 0) {
		            // On the first fallback pass both baselines are set to now, so the value
		            // computed just below covers only a very short interval.
		            nanoBefore = System.nanoTime();
		            cpuBefore = osMBean.getProcessCpuTime();
		        }

		        //Calculate load.
		        long cpuAfter = osMBean.getProcessCpuTime();
		        long nanoAfter = System.nanoTime();
		        if (nanoAfter > nanoBefore) {
		            // CPU nanoseconds used times 100 divided by elapsed nanoseconds; 50,000,000 ns
		            // of CPU over 100,000,000 ns of wall time gives 50, and the nanoAfter check
		            // prevents division by zero.
		            status.system.systemLoadAverage = ((cpuAfter - cpuBefore) * 100L) /
		                                               (nanoAfter - nanoBefore);
		        }

		        //Save.
		        nanoBefore = nanoAfter;
		        // Current readings become the baseline for the next pass.
		        cpuBefore = cpuAfter;
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Compares sampled values against the thresholds in the application information and raises or
	 * clears each alarm with the sample timestamp.
	 */
	private void updateAlarms(Application application, long timestamp) {
		try {

			//Information.
			ApplicationInformation information = application.getDeviceInformation();
			ApplicationStatus status = application.getDeviceStatus();
			ApplicationAlarms alarms = application.getDeviceAlarms();

			//Threads error.
			application.setAlarm("alarm_threads_error", (status.thread.threadCount >= information.threshold_threads_error), timestamp);

			//Threads warning.
			application.setAlarm("alarm_threads_warning", (status.thread.threadCount >= information.threshold_threads_warning) && (alarms.alarm_threads_error == 0), timestamp);

			//Memory error.
			float memoryCommited = status.memory.heapMemoryUsage_committed + status.memory.nonheapMemoryUsage_committed;
			// Heap and non-heap are summed; for example 300 MB used of 400 MB committed gives a
			// load of 0.75, compared against threshold_memory_error.
			float memoryused = status.memory.heapMemoryUsage_used + status.memory.nonheapMemoryUsage_used;
			float memoryLoad = 0;
			// When nothing is committed the load stays 0 instead of dividing by zero.
			if (memoryCommited > 0) {
				memoryLoad = memoryused / memoryCommited;
			}
			// If an earlier sampler left a section null, the resulting exception ends this method
			// and the remaining alarms are not set in this pass.
			application.setAlarm("alarm_memory_error", (memoryLoad >= information.threshold_memory_error), timestamp);

			//Memory warning.
			application.setAlarm("alarm_memory_warning", (memoryLoad >= information.threshold_memory_warning) && (alarms.alarm_memory_error == 0), timestamp);

			//Cpu process error.
			application.setAlarm("alarm_processCpuLoad_error", (status.system.processCpuLoad >= information.threshold_processCpuLoad_error), timestamp);

			//Cpu process warning.
			application.setAlarm("alarm_processCpuLoad_warning", (status.system.processCpuLoad >= information.threshold_processCpuLoad_warning) && (alarms.alarm_processCpuLoad_error == 0), timestamp);

			//Cpu system error.
			application.setAlarm("alarm_systemCpuLoad_error", (status.system.systemCpuLoad >= information.threshold_systemCpuLoad_error), timestamp);

			//Cpu system warning.
			application.setAlarm("alarm_systemCpuLoad_warning", (status.system.systemCpuLoad >= information.threshold_systemCpuLoad_warning) && (alarms.alarm_systemCpuLoad_error == 0), timestamp);

		} catch (Exception e) {
		}
	}
}
