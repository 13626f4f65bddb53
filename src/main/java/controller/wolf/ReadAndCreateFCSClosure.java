/*
 * Carries the CSV reader call through the logging aspect's around advice: the state array holds
 * reader, scanner and join point in that order, and run unpacks them to invoke
 * readAndCreateFCSBody.
 */
package controller.wolf;

import java.util.Scanner;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class ReadAndCreateFCSClosure extends AroundClosure { 
    public ReadAndCreateFCSClosure(Object[] args) { 
        super(args); 
    }

    @Override
    public Object run(Object[] args) throws Throwable {
        Object[] state = this.state;
        SingleCellCSVReader reader = (SingleCellCSVReader) state[0];
        Scanner textScanner = (Scanner) state[1];
        JoinPoint thisJoinPoint = (JoinPoint) state[2];
        return SingleCellCSVReader.readAndCreateFCSBody(reader, textScanner, thisJoinPoint);
    } 
}
