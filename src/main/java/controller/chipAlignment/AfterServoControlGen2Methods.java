package controller.chipAlignment;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the ServoControlTCPGen2 methods after which ChipAlignmentMotionAspect's
 * afterServoControlGen2Methods advice runs.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AfterServoControlGen2Methods
{
}
