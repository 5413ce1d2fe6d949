/*
 * Turns a condition type code into a TriggerCondition that compares a value against the inherited
 * threshold mData1. Type 0 is true below the threshold, type 1 is true above it, and any other
 * code yields null.
 */
package com.baidu.service.power;

public class ConditionFactory {
	static final int CONDITION_TYPE_BATTERY_LOW = 0;
	static final int CONDITION_TYPE_BATTERY_OK = 1;

	static TriggerCondition createCondition(int type) {

		switch (type) {
		case CONDITION_TYPE_BATTERY_LOW: {
			return new TriggerCondition() {
				@Override
				public boolean onCheck(int value) {
					Log.d("SmartPowerService", "battery low condition. value = " + value + ",data 1 = " + mData1);
					// Both comparisons are strict. With mData1 = 15, a value of 15 satisfies
					// neither condition.
					if (value < mData1)
						return true;
					return false;
				}
			};
		}

		case CONDITION_TYPE_BATTERY_OK: {
			return new TriggerCondition() {
				@Override
				public boolean onCheck(int value) {
					Log.d("SmartPowerService", "battery ok condition. value = " + value + ",data 1 = " + mData1);
					if (value > mData1)
						return true;
					return false;
				}
			};
		}
		
		default : {
			return null;
		}
		}
	}
}
