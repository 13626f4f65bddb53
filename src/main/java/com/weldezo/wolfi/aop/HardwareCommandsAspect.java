/*
 * Before each execution of TCPClient.addToSendQueue, builds a debug line from the method name, the
 * declaring class, the calling thread and the simple class names of the arguments, not their
 * values. The line is queued on a single named worker thread, so the caller does not wait on log
 * output. If gathering the data fails, the error is logged and rethrown.
 */
package com.weldezo.wolfi.aop;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;

@SuppressWarnings("all")
@Aspect
public class HardwareCommandsAspect
{
    private final static Logger log = LogManager.getLogger(HardwareCommandsAspect.class);

    private static final Executor executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r);
        t.setName("HardwareCmdLog");
        return t;
    });

    /**
     * Before advice runs ahead of the method body, so the line is queued even if addToSendQueue
     * later throws.
     */
    @Before("execution(public * tcp.TCPClient.addToSendQueue(..)) ")
    public void beforeAddToSendQueueAdvice(JoinPoint jp) throws Throwable
    {
        try
        {
            logData(jp);
        }
        catch (Throwable t)
        {
            log.error("TCPClient Method Failed: {}", jp.getSignature().getName(), t);
            // Because this advice runs first, rethrowing here keeps addToSendQueue from running at
            // all.
            throw t;
        }
    }

    private static void logData(JoinPoint jp)
    {
        String methodName = jp.getSignature().getName();
        String className = jp.getSignature().getDeclaringTypeName();
        // Captured on the caller's thread, because the queued task runs on HardwareCmdLog.
        String threadName = Thread.currentThread().getName();
        Object[] args = jp.getArgs();
        StringBuilder argTypes = new StringBuilder();
        // Arguments ("abc", null) give "String, null, ", with the trailing separator left in
        // place.
        for (Object arg : args)
        {
            argTypes.append(arg == null ? "null" : arg.getClass().getSimpleName()).append(", ");
        }

        executor.execute(() ->
                log.debug("Called Method: {} with arg(s): {} in class: {} in thread: {}",
                        methodName,
                        argTypes,
                        className,
                        threadName)
        );
    }
}
