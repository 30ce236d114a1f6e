package com.alverex.entity;

/** The points in a level that a scenario report tells of. */
public enum LevelNode {
    START,
    SUCCESS,
    FAIL
}
