/*
 * After each public ServoControlTCPGen1 or ServoControlTCPGen2 method whose name does not start
 * with get or set returns normally, reads the target's model logging values and hands one debug
 * line to a background thread. Both advice methods differ only in the type they cast the target
 * to, and both pass to logData. logData gathers the method name, the generation suffix and the
 * caller's thread name on the calling thread, then queues the log call. A single worker thread
 * runs the queued log calls in the order they were queued.
 */
package com.weldezo.wolfi.aop;

import controller.chipAlignment.ServoControlTCPGen1;
import controller.chipAlignment.ServoControlTCPGen2;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

@SuppressWarnings("all")
@Aspect
public class ChipAlignmentMotionAspect
{
    private final static Logger log = LogManager.getLogger(ChipAlignmentMotionAspect.class);

    /**
     * One worker thread runs the log tasks one at a time, in the order they were queued, so servo
     * calls do not wait on log output.
     */
    private static final Executor executor = Executors.newSingleThreadExecutor(r ->
    {
        Thread t = new Thread(r);
        t.setName("AlignmentLogging");
        return t;
    });

    /**
     * Leaving out get* methods also keeps getModelLoggingValues, which the advice itself calls,
     * from matching and re-entering the advice.
     */
    @Pointcut("execution(public * controller.chipAlignment.ServoControlTCPGen1.*(..)) && " +
            "!execution(public * controller.chipAlignment.ServoControlTCPGen1.get*(..)) && " +
            "!execution(public * controller.chipAlignment.ServoControlTCPGen1.set*(..))"
    )
    public void getServoControlGen1Methods()
    {
    }

    /**
     * Runs only after the servo method returns without throwing.
     */
    @AfterReturning("getServoControlGen1Methods()")
    public void afterServoControlGen1Methods(JoinPoint jp) throws Throwable
    {
        try
        {
            ServoControlTCPGen1 servoControlTCP = (ServoControlTCPGen1) jp.getTarget();
            logData(servoControlTCP.getModelLoggingValues(), jp);
        }
        catch (Throwable t)
        {
            // The method has already completed, but the rethrow passes a failure inside this
            // advice on to the caller.
            log.error("ServoControl Method Failed: {}", jp.getSignature().getName(), t);
            throw t;
        }
    }

    @Pointcut("execution(public * controller.chipAlignment.ServoControlTCPGen2.*(..)) && " +
            "!execution(public * controller.chipAlignment.ServoControlTCPGen2.get*(..)) && " +
            "!execution(public * controller.chipAlignment.ServoControlTCPGen2.set*(..))"
    )
    public void getServoControlGen2Methods()
    {
    }

    /**
     * Same flow as the Gen1 advice, for ServoControlTCPGen2 targets.
     */
    @AfterReturning("getServoControlGen2Methods()")
    public void afterServoControlGen2Methods(JoinPoint jp) throws Throwable
    {
        try
        {
            ServoControlTCPGen2 servoControlTCP = (ServoControlTCPGen2) jp.getTarget();
            logData(servoControlTCP.getModelLoggingValues(), jp);
        }
        catch (Throwable t)
        {
            log.error("ServoControl Method Failed: {}", jp.getSignature().getName(), t);
            throw t;
        }
    }

    private static void logData(String servoValues, JoinPoint jp)
    {
        // These values are read here, on the calling thread, because the queued task runs later on
        // the logging thread.
        String methodName = jp.getSignature().getName();
        String className = jp.getSignature().getDeclaringTypeName();
        // the generation suffix after "ServoControlTCP", e.g. "Gen1"
        String gen = className.substring(className.indexOf("ServoControlTCP") + "ServoControlTCP".length());
        // Read before the hand-off, because inside the task the current thread is
        // AlignmentLogging.
        String threadName = Thread.currentThread().getName();

        executor.execute(() ->
                log.debug("Completed Method:{} in {}, thread:{}, args:{}, model values:{}",
                        methodName,
                        gen,
                        threadName,
                        jp.getArgs(),
                        servoValues)
        );
    }
}
