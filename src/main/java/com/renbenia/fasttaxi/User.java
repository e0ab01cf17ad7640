/*
 * Holds the logged-in driver's fields and makes them Parcelable, so a User can travel as an Intent
 * extra, as LoginActivity's result does.
 */
package com.renbenia.fasttaxi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The logged-in driver: what the server knows of the account, and what the app keeps beside it.
 */
public class User implements Parcelable {
	public String userId;
	public String sessionKey;
	public String userName;
	public String userTel;
	public String userPassword;
	public int userOrderDistrict;
	public int isPushVoiceOn;
	public int isJobStarted;
	public int coin;
	public int score;

	public User() {
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them; adding or moving a field
	 * means changing both methods alike.
	 */
	private User(Parcel in) {
		userId = in.readString();
		sessionKey = in.readString();
		userName = in.readString();
		userTel = in.readString();
		userPassword = in.readString();
		userOrderDistrict = in.readInt();
		isPushVoiceOn = in.readInt();
		isJobStarted = in.readInt();
		coin = in.readInt();
		score = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(userId);
		out.writeString(sessionKey);
		out.writeString(userName);
		out.writeString(userTel);
		out.writeString(userPassword);
		out.writeInt(userOrderDistrict);
		out.writeInt(isPushVoiceOn);
		out.writeInt(isJobStarted);
		out.writeInt(coin);
		out.writeInt(score);
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are set.
		return 0;
	}

	/**
	 * Android finds this static field by name to rebuild Users from a parcel, through the private
	 * constructor.
	 */
	public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
		public User createFromParcel(Parcel in) {
			return new User(in);
		}

		public User[] newArray(int size) {
			return new User[size];
		}
	};
}
