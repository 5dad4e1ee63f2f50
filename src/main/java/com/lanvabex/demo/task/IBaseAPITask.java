/*
 * Empty interface, used as the task parameter of OnTaskResultListener.after.
 */
package com.lanvabex.demo.task;

public interface IBaseAPITask {
}
