package com.nativex.common;

public interface OnBaseTaskCompletedListener
{
    /**
     * @param tasksExecuted the number of requests of the batch that succeeded
     */
    void taskCompleted(int tasksExecuted);
}
