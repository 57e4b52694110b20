// Stand-in for the host platform: kinds of design-time metadata.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Entity, Form
}
