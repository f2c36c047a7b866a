package com.taobao.wswitch.model;

/**
 * A group as a detail request asks for it: its name and, when cached, the id and version held.
 * Groups are equal by name.
 */
public class ConfigGroup {
    private String name;
    private Long id;
    private String version;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ConfigGroup && (name == null ? ((ConfigGroup) o).name == null : name.equals(((ConfigGroup) o).name));
    }

    @Override
    public int hashCode() {
        return name == null ? 0 : name.hashCode();
    }

    @Override
    public String toString() {
        return "ConfigGroup[" + name + ", id=" + id + ", version=" + version + "]";
    }
}
