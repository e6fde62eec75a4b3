/*
 * Holds one task row as the top parsers fill it. Every field is set once in the constructor, and
 * there are no setters.
 */
package com.renvalor.ycrash.entity.top;

/**
 * One task row of top: a process, or a thread in "top -H" output.
 */
public class TopTask {
	private long pid;
	private String user;
	private String priority;
	private int nice;
	/**
	 * Both parsers shown pass 0 for res and shr. The Alpine parser gives virt in bytes; the Mac
	 * parser gives 0.
	 */
	private double virt;
	private double res;
	private double shr;
	private TaskType taskType;
	private float cpu;
	/**
	 * A percentage: %VSZ from the Alpine parser, or the MEM column over total memory from the Mac
	 * parser.
	 */
	private float mem;
	/**
	 * The Alpine parser leaves time null. Both parsers leave priority null and nice at 0.
	 */
	private String time;
	private String command;

	public TopTask(long pid, String user, String priority, int nice, double virt, double res, double shr, TaskType taskType, float cpu, float mem, String time, String command) {
		this.pid = pid;
		this.user = user;
		this.priority = priority;
		this.nice = nice;
		this.virt = virt;
		this.res = res;
		this.shr = shr;
		this.taskType = taskType;
		this.cpu = cpu;
		this.mem = mem;
		this.time = time;
		this.command = command;
	}

	public long getPid() {
		return pid;
	}

	public String getUser() {
		return user;
	}

	public TaskType getTaskType() {
		return taskType;
	}

	public float getCpu() {
		return cpu;
	}

	public float getMem() {
		return mem;
	}

	public String getTime() {
		return time;
	}

	public String getCommand() {
		return command;
	}
}
