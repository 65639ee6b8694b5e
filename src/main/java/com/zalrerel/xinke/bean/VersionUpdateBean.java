/*
 * Fields of the version-check response: the new version, the update type, the release notes and
 * the package URL.
 */
package com.zalrerel.xinke.bean;

/**
 * 版本更新数据
 */

public class VersionUpdateBean{

    public String new_version;
    public String type;
    public String info;
    public String url;
}
