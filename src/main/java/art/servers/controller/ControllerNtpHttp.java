/*
 * Keeps the local clock near an HTTP server's clock: on a timer it reads the server's Date
 * response header, adds the request's round-trip time, and sets the system time when the local
 * clock differs by more than the configured maximum. Setting the time goes through the Windows
 * token-privilege API and SetLocalTime, or through sudo date on Linux, Unix and AIX; other systems
 * are left unchanged. The constructor starts the timer, which runs once immediately and stops at
 * the inherited exit flag.
 */
package art.servers.controller;

import art.servers.Shared;
import art.servers.configuration.ConfigurationNtpHttp;

import com.sun.jna.platform.win32.Advapi32;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * NTP HTTP
 */
public class ControllerNtpHttp extends Controller
{
	/**
	 * NTP HTTP configuration
	 */
	private ConfigurationNtpHttp configuration = null;
	
	/**
	 * Name
	 */
	private String name = null;
	
	/**
	 * Constructor
	 * @param configuration NTP HTTP configuration
	 */
	public ControllerNtpHttp (ConfigurationNtpHttp configuration)
	{
		this.name = Shared.getMessage ("NTP HTTP");
		this.configuration = configuration;
		Timer timer = new Timer();
		// No initial delay, then a period of polling seconds, so polling 60 gives 60000 ms between
		// runs.
		timer.schedule (new TimerTask()
		{
		  @Override
		  public void run() 
		  {
			  // Cancelling also ends the Timer's thread; the flag is seen only when a run fires,
			  // so stopping can take up to one period.
			  if (exit) timer.cancel();
			  else update();
		  }
		}, 0, configuration.polling * 1000);
	}
	
	/**
	 * Update
	 */
	private void update()
	{
		try
		{
			long t0 = System.currentTimeMillis();
			String date = getDate (configuration.URL, configuration.timeout, configuration.timeout);
			// HTTP Date headers use English day and month names and a GMT zone, so the pattern is
			// fixed to the US locale and GMT instead of the host defaults.
			SimpleDateFormat dateFormat = new SimpleDateFormat ("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
			dateFormat.setTimeZone (TimeZone.getTimeZone ("GMT"));
			long t1 = System.currentTimeMillis(); 									// T0' (system time when the response is received)
			long delay = t1 - t0; 													//LocalDelay = T0' - T0
			// The full round trip is added: a 300 ms request whose header parses to second S gives
			// S plus 300 ms. The header has one-second resolution, so the estimate can also be off
			// by up to a second.
			long timestamp = dateFormat.parse (date).getTime() + delay; 			// Server time plus the local delay
			// With the local clock 1700 ms from the estimate and maximumAllowedDelay 1000, the
			// clock is set; a gap of 900 leaves it alone.
			long difference = Math.abs (System.currentTimeMillis() - timestamp);
			// With no password, nothing is written to sudo, so on Linux and Unix it must run date
			// without asking for one.
			if (difference > configuration.maximumAllowedDelay)
				setLocalTime (timestamp, null);
			Shared.println (this.name, Shared.getMessage ("Time difference") + " = " + difference + " " + Shared.getMessage ("ms"));
		}
		catch (Exception exception)
		{
			// Timeouts, non-200 responses, a missing Date header and clock-setting failures are
			// logged here, and the timer keeps its schedule.
			Shared.printerr (this.name, exception.getMessage());
		}
	}
	
	/**
	 * Get date
	 * @param url Url
	 * @param connectionTimeout Connection timeout, ms, maximum time to connect to servers
	 * @param readTimeout Read timeout, ms, maximum time for reading the response
	 * @return Date header of the HTTP server response
	 * @throws Exception Exception
	 */
	private String getDate (String url, int connectionTimeout, int readTimeout) throws Exception
	{
		HttpURLConnection connection = null;
		try
		{
			URL _url = new URL (url);
			if (configuration.proxyAddress != null && configuration.proxyPort > 0)
			{
				Proxy proxy = new Proxy (Proxy.Type.HTTP, new InetSocketAddress (configuration.proxyAddress, configuration.proxyPort));
				connection = (HttpURLConnection) _url.openConnection (proxy);
			}
			else connection = (HttpURLConnection) _url.openConnection();
			connection.setConnectTimeout (connectionTimeout);
			connection.setReadTimeout (readTimeout);
			connection.setRequestMethod ("GET");
			connection.addRequestProperty ("User-Agent", "ExampleAgent");
			connection.addRequestProperty ("Content-Type", "application/octet-stream");
			connection.setDoOutput (true);
			// Response
			int responseCode = connection.getResponseCode();
			if (responseCode == 200)
			{
				// Null when the server sends no Date header, which makes the parse in update
				// throw.
				return connection.getHeaderField ("Date");
			}
			else
				throw new Exception ("Response code, " + responseCode);
		}
		catch (Exception exception)
		{
			throw exception;
		}
		finally
		{
			try
			{
				// Exceptions here, including the case where no connection was opened, are ignored
				// so that the original result or exception passes through.
				connection.disconnect();
			}
			catch (Exception exception) {}
		}
	}
	
	/**
	 * Set local time
	 * @param timestamp Timestamp
	 * @param password Password
	 * @return True/false
	 * @throws Exception Exception
	 */
	private static boolean setLocalTime (long timestamp, String password) throws Exception
	{
		String os = System.getProperty ("os.name").toLowerCase();
		if (os.contains ("win"))
		{
			WinNT.TOKEN_PRIVILEGES tp = new WinNT.TOKEN_PRIVILEGES (1);
			WinNT.TOKEN_PRIVILEGES oldtp = new WinNT.TOKEN_PRIVILEGES (1);
			WinNT.LUID luid = new WinNT.LUID();
			WinNT.HANDLEByReference hTokenRef = new WinNT.HANDLEByReference();
			if (!Advapi32.INSTANCE.OpenProcessToken (Kernel32.INSTANCE.GetCurrentProcess(), WinNT.TOKEN_ADJUST_PRIVILEGES | WinNT.TOKEN_QUERY, hTokenRef)) 
			{
				throw new Exception ("HTTP clock. Error. OpenProcessToken");
			}
			WinNT.HANDLE hToken = hTokenRef.getValue();
			if (!Advapi32.INSTANCE.LookupPrivilegeValue (null, "SeSystemtimePrivilege", luid))
			{
				Kernel32.INSTANCE.CloseHandle (hToken);
				throw new Exception ("HTTP clock. Error. LookupPrivilegeValue");
			}
			tp.PrivilegeCount = new WinDef.DWORD (1);
			tp.Privileges = new WinNT.LUID_AND_ATTRIBUTES[1];
			tp.Privileges[0] = new WinNT.LUID_AND_ATTRIBUTES (luid, new WinDef.DWORD (WinNT.SE_PRIVILEGE_ENABLED));
			IntByReference retSize = new IntByReference (0);
			if (!Advapi32.INSTANCE.AdjustTokenPrivileges (hToken, false, tp, tp.size(), oldtp, retSize)) 
			{
				Kernel32.INSTANCE.CloseHandle (hToken);
				throw new Exception ("HTTP clock. Error. AdjustTokenPrivileges");
			}
			// The default time zone makes the fields below local wall-clock values, which matches
			// SetLocalTime because it takes local rather than UTC time.
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis (timestamp);
			WinBase.SYSTEMTIME st  = new WinBase.SYSTEMTIME();
			st.wYear = (short) calendar.get (Calendar.YEAR);
			st.wMonth = (short) (calendar.get (Calendar.MONTH) + 1);
			st.wDay = (short) calendar.get (Calendar.DAY_OF_MONTH);
			st.wHour = (short) calendar.get (Calendar.HOUR_OF_DAY);
			st.wMinute = (short) calendar.get (Calendar.MINUTE);
			st.wSecond = (short) calendar.get (Calendar.SECOND);
			st.wMilliseconds = (short) calendar.get (Calendar.MILLISECOND);
			st.wDayOfWeek = (short) calendar.get (Calendar.DAY_OF_WEEK);
			boolean result = Kernel32.INSTANCE.SetLocalTime (st);
			// Read before CloseHandle so that the code is the one left by SetLocalTime.
			int error = Kernel32.INSTANCE.GetLastError();
			Kernel32.INSTANCE.CloseHandle (hToken);
			if (!result)
			{
				throw new Exception ("HTTP clock. Error. SetLocalTime, " + error);
			}
			return result;
		}
		// OSX
		else if (os.contains ("osx")) { }
		// Linux, Unix, AIX
		else if (os.contains ("nix") || os.contains ("aix") || os.contains ("nux"))
		{
			// Formatted in the default time zone, so date receives local time with milliseconds.
			SimpleDateFormat dateFormat = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss.SSS");
			String[] command =
			{
					"sudo",
					"-S",
					"date",
					"--set=" + dateFormat.format (timestamp)
			};
			
			// Run
			Process process = Runtime.getRuntime().exec (command);
			// Closing stdin after the optional write gives sudo end of input instead of leaving it
			// waiting for a password.
			try (OutputStream stdin = process.getOutputStream())
			{
				if (password != null) stdin.write ((password + "\n").getBytes());
				stdin.flush();
			}
			catch (Exception exception) {}
			// On a non-zero exit, the error stream's lines, joined with CRLF line ends, become the
			// exception message.
			int exitValue = process.waitFor();
			if (exitValue != 0)
			{
				BufferedReader reader = new BufferedReader (new InputStreamReader (process.getErrorStream()));
				String result = new String();
				String line = null;
				while ((line = reader.readLine()) != null)
					result += line + "\r\n";
				reader.close();
				throw new Exception (result);
			}
			else return true;
		}
		// Every OS not matched above, including the empty OSX branch, ends here with no clock
		// change and no exception.
		return false;
	}
}
