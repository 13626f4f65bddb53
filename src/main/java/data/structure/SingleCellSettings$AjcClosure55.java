/*
 * Runs the three-argument setSortingSpeedAndDelay body for around advice, with the instance,
 * speed, cartridge material, droplet count and join point unpacked from five state slots.
 */
package data.structure;

import enums.CartridgeMaterialType;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class SingleCellSettings$AjcClosure55 extends AroundClosure {

	public SingleCellSettings$AjcClosure55(Object[] state) {
		super(state);
	}

	@Override
	public Object run(Object[] os) {
		Object[] state = this.state;
		SingleCellSettings thiz = (SingleCellSettings) state[0];
		SingleCellSettings.SingleCellSpeedSettings speed = (SingleCellSettings.SingleCellSpeedSettings) state[1];
		CartridgeMaterialType material = (CartridgeMaterialType) state[2];
		// Only the droplet count is a boxed primitive and needs unboxing; the speed and material
		// are cast.
		int droplets = Conversions.intValue(state[3]);
		// With three arguments the join point moves to slot 4, not slot 2 as in the
		// single-argument closures.
		JoinPoint ajc$thisJoinPoint = (JoinPoint) state[4];
		SingleCellSettings.setSortingSpeedAndDelay_aroundBody54(thiz, speed, material, droplets, ajc$thisJoinPoint);
		return null;
	}

}
