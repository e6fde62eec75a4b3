package com.renvalor.fastthread.entity;

/**
 * The execute-thread markers WebLogic puts in thread names, e.g. "[STUCK] ExecuteThread: '1'".
 */
public enum WeblogicThreadState {
	ACTIVE, STUCK, STANDBY, UNABLE_DETERMINE, HOGGER, IDLE
}
