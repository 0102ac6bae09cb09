package com.ralmetro.ble.libcomx.task;

/**
 * Marks a type handed between tasks as a parameter.
 */
public interface ITaskParameter {
}
