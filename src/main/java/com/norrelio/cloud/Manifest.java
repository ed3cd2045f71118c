/*
 * Holds the custom cloud service permission name as a string constant.
 */
package com.norrelio.cloud;

public final class Manifest {

	public static final class permission {

		public static final String CLOUD_SERVICE="norrelio.permission.CLOUD_SERVICE";
		
	}
}
