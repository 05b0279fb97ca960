package com.newland.rkl.config;

public enum LocationType {
    CELL_LOCATION,
    GPS
}
