/*
 * Builds the shared test data and request helpers for the ycrash tests: canned outputs of top, ps,
 * vmstat, df and netstat, a GC log and a thread dump, plus helpers that post them straight into
 * the receiver servlets. Every request starts from request(), which fills in the session and the
 * parameters the receivers check. send, sendM3 and capture differ only in the dt, pid, body and
 * servlet they add. capture must run after any extra artifacts for the same ou, de, app and ts,
 * because its fin post closes that incident. newOU gives each test its own ou, so stored records
 * do not collide between tests or runs.
 */
package com.renvalor.ycrash;

import com.renvalor.ycrash.api.YCFinServlet;
import com.renvalor.ycrash.api.YCReceiverServlet;
import com.renvalor.ycrash.api.m3.M3ReceiverServlet;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/**
 * Artifacts as the capture agent sends them, and requests to the receivers (called directly, behind the licence gate).
 */
public class YCTestSupport {
	/**
	 * The same value goes into the session attribute and after the "@" of the apiKey parameter in
	 * request(). unknownKeyIsRefused removes only the session attribute and then expects Not
	 * Authorized.
	 */
	public static final String KEY = "test-key";

	/**
	 * One top snapshot whose numbers the analyzer tests check. The %Cpu line gives 55 us plus 5 sy
	 * = 60, and the memory line gives 6000000 used of 8000000 = 75%. Of the three process rows,
	 * pid 4120 (java, state S) has the highest %CPU at 95.0, with 25.0 %MEM. The same pid 4120 is
	 * the processId that capture() writes into the metadata.
	 */
	public static final String TOP = String.join("\n",
		"top - 10:15:30 up 3 days,  2:01,  2 users,  load average: 1.50, 1.20, 0.90",
		"Tasks: 120 total,   2 running, 118 sleeping,   0 stopped,   0 zombie",
		"%Cpu(s): 55.0 us,  5.0 sy,  0.0 ni, 38.0 id,  2.0 wa,  0.0 hi,  0.0 si,  0.0 st",
		"KiB Mem :  8000000 total,  1000000 free,  6000000 used,  1000000 buff/cache",
		"KiB Swap:  2000000 total,  2000000 free,        0 used.  1500000 avail Mem",
		"",
		"  PID USER      PR  NI    VIRT    RES    SHR S  %CPU %MEM     TIME+ COMMAND",
		" 4120 app       20   0 4000000 2000000  20000 S  95.0 25.0  10:12.34 java",
		"  812 root      20   0  200000  10000   5000 R   3.0  0.1   0:01.00 sshd",
		"  900 app       20   0  300000  20000   5000 S  12.0  2.0   1:00.00 node");

	/**
	 * Two ps rows; the java row has pid 4120, matching TOP, and a CMD column whose command
	 * contains spaces.
	 */
	public static final String PS = String.join("\n",
		"UID        PID  PPID  C STIME TTY          TIME CMD",
		"app       4120     1 95 10:00 ?        00:10:12 java -Xmx2g -jar /opt/app/app.jar",
		"root       812     1  0 09:00 ?        00:00:01 /usr/sbin/sshd -D");

	/**
	 * Two vmstat samples chosen so the averages come out round: r (2+4)/2 = 3, free
	 * (1000000+800000)/2 = 900000, us (40+60)/2 = 50, and cs gives the series [200,300].
	 */
	public static final String VMSTAT = String.join("\n",
		"procs -----------memory---------- ---swap-- -----io---- -system-- ------cpu-----",
		" r  b   swpd   free   buff  cache   si   so    bi    bo   in   cs us sy id wa st",
		" 2  0      0 1000000  50000 900000    0    0     5    10  100  200 40  5 50  5  0",
		" 4  0      0  800000  50000 900000    0    0     7    20  120  300 60  7 30  3  0");

	/**
	 * Two df rows: /dev/sda1 uses 92160000 of 102400000 blocks, which is 90% used and 10%
	 * available; tmpfs, mounted on /dev/shm, is the second row.
	 */
	public static final String DF = String.join("\n",
		"Filesystem     1K-blocks     Used Available Use% Mounted on",
		"/dev/sda1      102400000 92160000  10240000  90% /",
		"tmpfs            1024000        0   1024000   0% /dev/shm");

	/**
	 * netstat output with one listening socket and two established connections; capture() sends it
	 * as the ns artifact.
	 */
	public static final String NETSTAT = String.join("\n",
		"Active Internet connections (servers and established)",
		"Proto Recv-Q Send-Q Local Address           Foreign Address         State",
		"tcp        0      0 0.0.0.0:22              0.0.0.0:*               LISTEN",
		"tcp        0      0 10.0.0.5:8080           10.0.0.9:51234          ESTABLISHED",
		"tcp        0      0 10.0.0.5:8080           10.0.0.9:51235          ESTABLISHED");

	/**
	 * A unified-logging G1 log with four young pauses; it is sent as the gc artifact so that
	 * yc-reader has a stored GC analysis to return.
	 */
	public static final String GC_LOG = String.join("\n",
		"[0.010s][info][gc] Using G1",
		"[1.000s][info][gc] GC(0) Pause Young (Normal) (G1 Evacuation Pause) 24M->4M(256M) 3.456ms",
		"[2.000s][info][gc] GC(1) Pause Young (Normal) (G1 Evacuation Pause) 28M->6M(256M) 4.100ms",
		"[3.000s][info][gc] GC(2) Pause Young (Normal) (G1 Evacuation Pause) 30M->7M(256M) 5.000ms",
		"[4.000s][info][gc] GC(3) Pause Young (Normal) (G1 Evacuation Pause) 31M->7M(256M) 4.000ms");

	/**
	 * A thread dump of three threads in which worker-1 holds the monitor that worker-2 is BLOCKED
	 * on; the incident summary reports this as one blocked thread. ArtifactAPITest looks for the
	 * name worker-1 in the reader's answer.
	 */
	public static final String THREAD_DUMP = String.join("\n",
		"2026-12-12 10:15:30",
		"Full thread dump OpenJDK 64-Bit Server VM (17.0.9+9 mixed mode, sharing):",
		"",
		"\"main\" #1 prio=5 os_prio=0 cpu=100.00ms elapsed=10.00s tid=0x00007f0000001000 nid=0x1018 waiting on condition  [0x00007f0000002000]",
		"   java.lang.Thread.State: TIMED_WAITING (sleeping)",
		"\tat java.lang.Thread.sleep(java.base@17.0.9/Native Method)",
		"\tat com.example.App.main(App.java:10)",
		"",
		"\"worker-1\" #12 prio=5 os_prio=0 cpu=50.00ms elapsed=9.00s tid=0x00007f0000003000 nid=0x1019 runnable  [0x00007f0000004000]",
		"   java.lang.Thread.State: RUNNABLE",
		"\tat java.net.SocketInputStream.socketRead0(java.base@17.0.9/Native Method)",
		"\tat com.example.Worker.run(Worker.java:20)",
		"\t- locked <0x000000071a3b4c58> (a java.lang.Object)",
		"",
		"\"worker-2\" #13 prio=5 os_prio=0 cpu=40.00ms elapsed=9.00s tid=0x00007f0000005000 nid=0x101a waiting for monitor entry  [0x00007f0000006000]",
		"   java.lang.Thread.State: BLOCKED (on object monitor)",
		"\tat com.example.Worker.lock(Worker.java:30)",
		"\t- waiting to lock <0x000000071a3b4c58> (a java.lang.Object)",
		"\tat com.example.Worker.run(Worker.java:21)",
		"");

	/**
	 * Takes ten hex digits of a random UUID after dropping its hyphens and prefixes them with
	 * "ou", so the result is always 12 characters long.
	 */
	public static String newOU() {
		return "ou" + UUID.randomUUID().toString().replace("-", "").substring(0, 10);
	}

	/**
	 * The base POST that every helper and test builds on. The session holds apiKey, and the
	 * parameters give the key as ou@KEY plus the ou, de, app and ts that locate the stored record.
	 * Callers add dt, pid, pids or a body as each endpoint needs. A later request() with the same
	 * four values addresses the same record, which is how the tests read back what an earlier post
	 * wrote.
	 */
	public static MockHttpServletRequest request(String ou, String de, String app, String ts) {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/yc-receiver");
		MockHttpSession session = new MockHttpSession();
		session.setAttribute("apiKey", KEY);
		request.setSession(session);
		request.setParameter("apiKey", ou + "@" + KEY);
		request.setParameter("ou", ou);
		request.setParameter("de", de);
		request.setParameter("app", app);
		request.setParameter("ts", ts);
		return request;
	}

	/**
	 * Sends one artifact to /yc-receiver; returns the receiver's answer.
	 */
	public static String send(String ou, String de, String app, String ts, String dt, String body) throws Exception {
		// The servlet is created and called directly, with no container, so whatever it writes to
		// the mock response is the whole answer; the tests expect "true" on success.
		MockHttpServletRequest request = request(ou, de, app, ts);
		request.setParameter("dt", dt);
		request.setContent(body.getBytes(StandardCharsets.UTF_8));
		request.setContentType("text/plain");
		MockHttpServletResponse response = new MockHttpServletResponse();
		new YCReceiverServlet().doPost(request, response);
		return response.getContentAsString();
	}

	/**
	 * Sends one artifact to /m3-receiver, of the process pid (null: of the whole system); returns the receiver's answer.
	 */
	public static String sendM3(String ou, String de, String app, String ts, String dt, String pid, String body) throws Exception {
		// Unlike send, no content type is set. pid is only added when given, so for null the
		// parameter is absent rather than empty.
		MockHttpServletRequest request = request(ou, de, app, ts);
		request.setParameter("dt", dt);
		if (pid != null) {
			request.setParameter("pid", pid);
		}
		request.setContent(body.getBytes(StandardCharsets.UTF_8));
		MockHttpServletResponse response = new MockHttpServletResponse();
		new M3ReceiverServlet().doPost(request, response);
		return response.getContentAsString();
	}

	/**
	 * An incident of the system artifacts, closed with the fin packet; returns the fin answer.
	 */
	public static String capture(String ou, String de, String app, String ts) throws Exception {
		// The meta body names processId=4120, the java pid in TOP, which is the process the
		// incident summary later reports on. All of these posts must come before the fin post
		// below, which closes the incident.
		send(ou, de, app, ts, "meta", "hostName=" + de + "\nprocessId=4120\nappName=" + app);
		send(ou, de, app, ts, "top", TOP);
		send(ou, de, app, ts, "ps", PS);
		send(ou, de, app, ts, "vmstat", VMSTAT);
		send(ou, de, app, ts, "df", DF);
		send(ou, de, app, ts, "ns", NETSTAT);
		// The fin request carries no dt and no body, only the identifying parameters from
		// request(). Its JSON answer holds the report links that YCCaptureTest checks.
		MockHttpServletResponse response = new MockHttpServletResponse();
		new YCFinServlet().doPost(request(ou, de, app, ts), response);
		return response.getContentAsString();
	}
}
