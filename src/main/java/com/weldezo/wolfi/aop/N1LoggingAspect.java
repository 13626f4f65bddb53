/*
 * Wraps matching single-cell methods and resetSorter methods with around advice that queues a
 * "Called" debug line, runs the method, then queues a "Completed" line and returns the method's
 * result unchanged. Both debug lines go through one worker thread. A failure from the method
 * itself, or from gathering the log data, is logged as an error and rethrown. aspectOf hands out
 * one eagerly created instance.
 */
package com.weldezo.wolfi.aop;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

@SuppressWarnings("all")
@Aspect
public class N1LoggingAspect
{
    private final static Logger log = LogManager.getLogger(N1LoggingAspect.class);

    /**
     * Created when the class loads, so aspectOf returns the same object on every call.
     */
    private static final N1LoggingAspect INSTANCE = new N1LoggingAspect();

    /** The one instance that the woven call sites advise through. */
    public static N1LoggingAspect aspectOf()
    {
        return INSTANCE;
    }

    private static final Executor executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r);
        t.setName("N1LoggingThread");
        return t;
    });

    /**
     * Matches public methods of any type whose simple name starts with SingleCell, plus NanoGUI
     * methods of any visibility that start with resetSorter. It excludes every public method of
     * SingleCellPhoneTrackingInfo, and, because of the empty parentheses, only the no-argument
     * public methods of SingleCellSettings.
     */
    @Pointcut(
            "( execution(public * *..SingleCell*.*(..)) " +
            "|| execution(* gui.NanoGUI.resetSorter**(..)) ) " +
            "&& !execution(public * model.SingleCellPhoneTrackingInfo.*(..)) " +
            "&& !execution(public * data.structure.SingleCellSettings.*())"
    )
    public void singleCellControllerMethods()
    {

    }

    @Around("singleCellControllerMethods()")
    public Object aroundSingleCellControllerMethods(final ProceedingJoinPoint pjp) throws Throwable
    {
        try
        {
            // Name, class and thread are read before proceeding, so they are available to both
            // queued lines and reflect the calling thread.
            String methodName = pjp.getSignature().getName();
            String className = pjp.getSignature().getDeclaringTypeName();
            String threadName = Thread.currentThread().getName();

            executor.execute(() ->
                    log.debug("N1 Method:{} in class:{} Called on thread;{}", methodName, className, threadName)
            );
            // If the advised method throws, the Completed line is never queued, and the exception
            // goes to the catch below.
            Object result = pjp.proceed();
            executor.execute(() -> log.debug("N1 Method:{} in class:{} Completed", methodName, className));
            return result;
        }
        catch (Throwable t)
        {
            // This is written on the calling thread, not queued, so it can appear in the log
            // before the queued Called line.
            log.error("N1 Method Failed: {}", pjp.getSignature().getName(), t);
            throw t;
        }
    }
}
