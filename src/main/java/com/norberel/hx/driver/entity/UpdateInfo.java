/*
 * Version-check result wrapping a nested AppVersion record, made Parcelable so it can travel
 * inside a Bundle. Parceling flattens the four AppVersion fields in a fixed order, and the creator
 * reads them back in that same order into a fresh AppVersion.
 */
package com.norberel.hx.driver.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 检查更新返回的版本信息
 */
public class UpdateInfo implements Parcelable {

    private AppVersion appversion;

    public AppVersion getAppversion() {
        return appversion;
    }

    public static class AppVersion {
        private String version;
        private String describe;
        private boolean mustupdate;
        private String downloadurl;

        public String getVersion() {
            return version;
        }

        public String getDescribe() {
            return describe;
        }

        public boolean isMustupdate() {
            return mustupdate;
        }

        public String getDownloadurl() {
            return downloadurl;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // appversion is dereferenced directly, so it must be non-null before parceling; the field
        // order here must match the reads in createFromParcel.
        dest.writeString(appversion.version);
        dest.writeString(appversion.describe);
        // The flag travels as an int, 1 for true and 0 for false.
        dest.writeInt(appversion.mustupdate ? 1 : 0);
        dest.writeString(appversion.downloadurl);
    }

    public static final Creator<UpdateInfo> CREATOR = new Creator<UpdateInfo>() {
        @Override
        public UpdateInfo createFromParcel(Parcel source) {
            UpdateInfo info = new UpdateInfo();
            info.appversion = new AppVersion();
            info.appversion.version = source.readString();
            info.appversion.describe = source.readString();
            // Any value other than 1 reads back as false.
            info.appversion.mustupdate = source.readInt() == 1;
            info.appversion.downloadurl = source.readString();
            return info;
        }

        @Override
        public UpdateInfo[] newArray(int size) {
            return new UpdateInfo[size];
        }
    };
}
