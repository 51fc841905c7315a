/*
 * Holds an update notice: a version string and a version number, a type code, a message and a
 * force flag. The fields are package-private and reached through getters and setters. It does no
 * checks, and nothing in it compares versions.
 */
package com.dorvinex.moves.pojo;

public class UpdatePojo {
    String version;
    int versionint;
    int type;
    String msg;
    /**
     * setForce stores any int without limiting it to those two values.
     */
    int force; //0 - false, 1 - true

    public int getForce() {
        return force;
    }

    public String getMsg() {
        return msg;
    }

    public int getType() {
        return type;
    }

    public String getVersion() {
        return version;
    }

    public int getVersionint() {
        return versionint;
    }

    public void setForce(int force) {
        this.force = force;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setVersionint(int versionint) {
        this.versionint = versionint;
    }

    @Override
    public String toString() {
        return "UpdatePojo{" +
                "version='" + version + '\'' +
                ", versionint=" + versionint +
                ", type=" + type +
                ", msg='" + msg + '\'' +
                ", force=" + force +
                '}';
    }
}
