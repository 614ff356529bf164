package queue

import java.util.concurrent.Executor

/** A task queue: the handlers registered with it run on its executor. */
class WorkQueue(executor: Executor) : Executor by executor
