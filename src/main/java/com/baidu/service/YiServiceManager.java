/*
 * Keeps a fixed table of services, each pairing an implementation class with a lookup name and a
 * start phase. Callers pass a service name to getServiceEnum or hasService, which scan the table
 * for an exact match. A matched entry can resolve its class reflectively through getTargetClass.
 * The final entry has no class and an invalid start type.
 */
package com.baidu.service;

import com.baidu.access.AccessControllService;
import com.baidu.ifttt.IftttService;
import com.baidu.notificationdefense.NotificationDefenseService;
import com.baidu.security.bm.BroadcastManagerService;
import com.baidu.server.dp.DynamicPermissionService;
import com.baidu.service.power.SmartPowerService;
import com.baidu.systemverify.PackageVerificationService;

public class YiServiceManager {

	public static final String TAG = "YiServiceManager";
	public static final String SERVICE_TAG="YiServiceLoader";
	public static final boolean SECURITY_SERVICES_STARTUP = true;
	
	/**
	 * These start-type values are read while the enum constants are built; every entry except the
	 * last uses START_TYPE_BOOTING.
	 */
	public static int START_TYPE_INVALID = 0;
	public static int START_TYPE_BOOTING = 1;
	public static int START_TYPE_BOOT_COMPLETED = 2;

	public enum ServiceEnum {
		BROADCAST_MANAGER(
				BroadcastManagerService.class,
				"BroadcastManagerService",
				START_TYPE_BOOTING),
		DYNAMIC_PERMISSION(
				DynamicPermissionService.class,
				"DynamicPermissionService",
				START_TYPE_BOOTING),
		SERVICE_IFTTT(
				IftttService.class,
				"Ifttt",
				START_TYPE_BOOTING),
		SERVICE_SMART_POWER(
				SmartPowerService.class,
				"SmartPowerService",
				START_TYPE_BOOTING),	
		SERVICE_QUICK_BOOT(
				QuickBootService.class,
				"QuickBootService",
				START_TYPE_BOOTING),	
		SERVICE_NOTIFICATION_DEFENSE(
				NotificationDefenseService.class,
				"NotificationDefenseService",
				START_TYPE_BOOTING),	
		SERVICE_PACKAGE_VERIFY(			
				PackageVerificationService.class,
				"PackageVerificationService",
				START_TYPE_BOOTING),
		SERVICE_ACCESS_CONTROLL(			
				AccessControllService.class,
				"AccessControllManager",
				START_TYPE_BOOTING),			
		/**
		 * With a null class, mClassName stays null, so getTargetClass returns null for this entry.
		 * Its name is still matched by getServiceEnum.
		 */
		SERVICE_MANAGER(
					null,
					"place holder for ending",
					START_TYPE_INVALID);
		private String mClassName;
		private String mServiceName;
		private int mType;

		/**
		 * Only the class name is stored; the class is looked up again on each getTargetClass call.
		 */
		ServiceEnum(Class classObj, String serviceName, int type) {
			if (classObj != null) {
				mClassName = classObj.getName();
			}
			mServiceName = serviceName;
			mType = type;
		}

		/**
		 * Returns null when the entry has no class name, or when Class.forName cannot find the
		 * class, since that exception is swallowed.
		 */
		public Class getTargetClass() {
			Class targetClass;
			targetClass = null;
			if (mClassName != null) {
				try {
					targetClass = Class.forName(mClassName);
				} catch (ClassNotFoundException e) {
				}
			}
			return targetClass;
		}

		public String getServiceName() {
			return mServiceName;
		}

		public int getType() {
			return mType;
		}
	}

	/**
	 * True for any matching entry, including the placeholder's name.
	 */
	public static boolean hasService(String serviceName) {
		boolean retVal = false;
		if (getServiceEnum(serviceName) != null) {
			retVal = true;
		}
		return retVal;
	}
	
	/**
	 * The lookup is a linear, case-sensitive scan that stops at the first match. For example,
	 * "Ifttt" yields SERVICE_IFTTT, while "IftttService" yields null. A null name returns null
	 * before the scan.
	 */
	public static  ServiceEnum getServiceEnum(String serviceName){
		if(serviceName == null)
			return null;
		ServiceEnum retVal = null;
		for(ServiceEnum se : ServiceEnum.values()){
			if(serviceName.equals(se.getServiceName())){
				retVal = se;
				break;
			}
		}
		return retVal;
	}
}
