/*
 * Callbacks reporting a new nickname, gender code or birth date.
 */
package com.mx.garralia.account.usercenter;

import java.util.Date;

public interface UserInfoListener {
	public void onNicknameChanged(String value);
	public void onGenderChanged(int value);
	public void onBirthdateChanged(Date value);
}
