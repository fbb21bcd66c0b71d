/*
 * Holds one integer kind of user-info change. The constants name all-changed, avatar, nickname,
 * gender and birthdate, but the constructor accepts any int.
 */
package com.mx.garralia.account.usercenter;

public class UserInfoNotifyType {
	public static final int NOTIFY_ALL_CHANGED = 0 ;
	public static final int NOTIFY_AVATAR_CHANGED = 1 ;
	public static final int NOTIFY_NICKNAME_CHANGED = 2 ;
	public static final int NOTIFY_GENDER_CHANGED = 3 ;
	public static final int NOTIFY_BIRTHDATE_CHANGED = 4 ;
	private int type ;
	public UserInfoNotifyType(int type) {
		this.type = type ;
	}
	
	public int getType() {
		return this.type ;
	}
}
