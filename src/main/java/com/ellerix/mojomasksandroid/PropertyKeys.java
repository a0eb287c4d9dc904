/*
 * Holds the string keys for application properties as constants in nested classes. The nesting
 * mirrors each key's slash-separated path, so MaskManager.Product.Status holds
 * "/Application/MaskManager/Product/Status".
 */
package com.ellerix.mojomasksandroid;

public class PropertyKeys {
	
	public class Application {
		public class DataModel
		{
			public static final String RefreshFailedKey = "/Application/DataModel/RefreshFailed";
	        public static final String RefreshedKey = "/Application/DataModel/Refreshed";
	        /**
	         * Unlike its siblings, this key's last segment repeats the constant's name, Key suffix
	         * included.
	         */
	        public static final String InternalMonolithicRefreshedKey = "/Application/DataModel/InternalMonolithicRefreshedKey";
		}
		
		public class MaskManager {
			public class Product {
				public static final String Status = "/Application/MaskManager/Product/Status";
			}
			
			public class ModelDownload {
				public static final String Status = "/Application/MaskManager/ModelDownload/Status";
				public static final String ModelName = "/Application/MaskManager/ModelDownload/ModelName";
			}
			
			public class Mask {
				public static final String Status = "/Application/MaskManager/Mask/Status";
			}
		}

	}

}
