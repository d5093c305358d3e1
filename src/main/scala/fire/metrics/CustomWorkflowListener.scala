/*
 * Collects Spark scheduler events into in-memory records that callers read from the public fields.
 * Application start and end update one shared ApplicationVals in place. Job start fills
 * stageIdToJobId, which stage completion and task end use to tag each StageVals and TaskVals they
 * append. Both of those handlers look the stage up with a map apply, so a stage whose job start
 * was not seen raises NoSuchElementException instead of being recorded. Job end, stage submission
 * and task start read event fields but keep nothing.
 */
package fire.metrics

import org.apache.spark.scheduler.{SparkListener, SparkListenerApplicationEnd, SparkListenerApplicationStart, SparkListenerJobEnd, SparkListenerJobStart, SparkListenerStageCompleted, SparkListenerStageSubmitted, SparkListenerTaskEnd, SparkListenerTaskStart}

import scala.collection.mutable
import scala.collection.mutable.ListBuffer

class CustomWorkflowListener extends SparkListener {

  /**
   * Starts with empty strings and zero times, which stay until the application handlers overwrite
   * them. The same instance is mutated rather than replaced, so a reference taken early sees later
   * updates.
   */
  val applicationVals = new ApplicationVals("", "", 0, "", 0)
  // stageId -> jobId, filled when a job starts
  val stageIdToJobId = mutable.HashMap.empty[Int, Int]
  /**
   * One entry per completed stage attempt, appended in completion order. A retried stage yields
   * one entry per attempt, told apart by attemptId.
   */
  val stageMetricsData = ListBuffer.empty[StageVals]
  /**
   * One entry per finished task attempt, in the order task end events arrive. Nothing is removed,
   * so both buffers grow for the life of the listener.
   */
  val taskMetricsData = ListBuffer.empty[TaskVals]

  override def onApplicationStart(applicationStart: SparkListenerApplicationStart): Unit = {
    // Missing application or attempt ids become empty strings, matching the initial values, so an
    // absent id looks the same as no start event.
    val appId = applicationStart.appId.getOrElse("")
    val appName = applicationStart.appName
    val startTime = applicationStart.time
    val appAttemptId = applicationStart.appAttemptId.getOrElse("")

    applicationVals.appId = appId
    applicationVals.appName = appName
    applicationVals.startTime = startTime
    applicationVals.appAttemptId = appAttemptId
  }

  override def onApplicationEnd(applicationEnd: SparkListenerApplicationEnd) {
    val time = applicationEnd.time
    // Only the end time is stored, in the field named time. Together with startTime it gives wall
    // time, e.g. start 1000 and end 61000 span 60000 ms.
    applicationVals.time = time
  }

  // job
  override def onJobStart(jobStart: SparkListenerJobStart): Unit = {
    val jobId = jobStart.jobId
    val time = jobStart.time
    // Every stage of the job is mapped to this job id. A stage id listed again by a later job is
    // overwritten, so the map keeps the most recent job that listed it.
    jobStart.stageIds.foreach(x => stageIdToJobId += (x -> jobStart.jobId))
  }


  /**
   * Reads the id and time but records nothing, so job outcomes are not part of the collected data.
   */
  override def onJobEnd(jobEnd: SparkListenerJobEnd): Unit = {
    val jobId = jobEnd.jobId
    val time = jobEnd.time
  }

  // stage
  override def onStageSubmitted(stageSubmitted: SparkListenerStageSubmitted): Unit = {
    // Stage submission is not recorded; StageVals are built only from the completed stage info.
    val stageInfo = stageSubmitted.stageInfo
  }

  override def onStageCompleted(stageCompleted: SparkListenerStageCompleted): Unit = {
    val stageInfo = stageCompleted.stageInfo
    val taskMetrics = stageInfo.taskMetrics
    // Throws NoSuchElementException if onJobStart never mapped this stage, and the stage is then
    // not appended.
    val jobId = stageIdToJobId(stageInfo.stageId)
    val stageId = stageInfo.stageId
    val name = stageInfo.name
    val attemptId = stageInfo.attemptNumber()
    val submissionTime = stageInfo.submissionTime.getOrElse(0L)
    val completionTime = stageInfo.completionTime.getOrElse(0L)
    // Uses the same 0 fallback as the two times above. E.g. submitted at 1000 and completed at
    // 1750 gives 750 ms; both absent gives 0.
    val stageDuration = stageInfo.completionTime.getOrElse(0L) - stageInfo.submissionTime.getOrElse(0L)
    val numTasks = stageInfo.numTasks
    val executorRunTime = taskMetrics.executorRunTime
    // Spark reports CPU times in nanoseconds and run times in milliseconds. Integer division by
    // one million converts to milliseconds and truncates, e.g. 2,999,999 ns becomes 2 ms.
    val executorCpuTime = taskMetrics.executorCpuTime / 1000000L
    val executorDeserializeTime = taskMetrics.executorDeserializeTime
    val executorDeserializeCpuTime = taskMetrics.executorDeserializeCpuTime / 1000000L
    val resultSerializationTime = taskMetrics.resultSerializationTime
    val jvmGCTime = taskMetrics.jvmGCTime
    val resultSize = taskMetrics.resultSize
    // Keeps only how many block status updates there were, not the updates themselves.
    val numUpdatedBlockStatuses = taskMetrics.updatedBlockStatuses.length
    val diskBytesSpilled = taskMetrics.diskBytesSpilled
    val memoryBytesSpilled = taskMetrics.memoryBytesSpilled
    val peakExecutionMemory = taskMetrics.peakExecutionMemory
    val recordsRead = taskMetrics.inputMetrics.recordsRead
    val bytesRead = taskMetrics.inputMetrics.bytesRead
    // value of the "number of output rows" accumulator with the lowest id, or 0
    val recordsWritten = stageInfo.accumulables.values.toList.filter(_.name.get == "number of output rows").map(x => (x.id, x.value.get.asInstanceOf[Long])).sortBy(_._1).map(_._2).lift(0).getOrElse(0L)
    val bytesWritten = taskMetrics.outputMetrics.bytesWritten
    val shuffleFetchWaitTime = taskMetrics.shuffleReadMetrics.fetchWaitTime
    val shuffleTotalBytesRead = taskMetrics.shuffleReadMetrics.totalBytesRead
    val shuffleTotalBlocksFetched = taskMetrics.shuffleReadMetrics.totalBlocksFetched
    val shuffleLocalBlocksFetched = taskMetrics.shuffleReadMetrics.localBlocksFetched
    val shuffleRemoteBlocksFetched = taskMetrics.shuffleReadMetrics.remoteBlocksFetched
    val shuffleWriteTime = taskMetrics.shuffleWriteMetrics.writeTime
    val shuffleBytesWritten = taskMetrics.shuffleWriteMetrics.bytesWritten
    val shuffleRecordsWritten = taskMetrics.shuffleWriteMetrics.recordsWritten


    // Arguments are positional, so their order must match the StageVals declaration. Many
    // neighbours are Long, so a swap would still compile.
    val currentStage = StageVals(
      jobId,
      stageId,
      name,
      attemptId,
      submissionTime,
      completionTime,
      stageDuration,
      numTasks,
      executorRunTime,
      executorCpuTime,
      executorDeserializeTime,
      executorDeserializeCpuTime,
      resultSerializationTime,
      jvmGCTime,
      resultSize,
      numUpdatedBlockStatuses,
      diskBytesSpilled,
      memoryBytesSpilled,
      peakExecutionMemory,
      recordsRead,
      bytesRead,
      recordsWritten,
      bytesWritten,
      shuffleFetchWaitTime,
      shuffleTotalBytesRead,
      shuffleTotalBlocksFetched,
      shuffleLocalBlocksFetched,
      shuffleRemoteBlocksFetched,
      shuffleWriteTime,
      shuffleBytesWritten,
      shuffleRecordsWritten
    )
    stageMetricsData += currentStage
  }

  // task
  override def onTaskStart(taskStart: SparkListenerTaskStart): Unit = {
    // Task start values are read and discarded; task data is kept only from onTaskEnd.
    val stageId = taskStart.stageId
    val stageAttemptId = taskStart.stageAttemptId
    val taskInfo = taskStart.taskInfo
    val taskId = taskInfo.taskId
    val status = taskInfo.status
    val executorId = taskInfo.executorId
    val attemptNumber = taskInfo.attemptNumber
    val host = taskInfo.host
    val launchTime = taskInfo.launchTime
    val speculative = taskInfo.speculative
  }


  override def onTaskEnd(taskEnd: SparkListenerTaskEnd): Unit = {
    val stageId = taskEnd.stageId
    // Same lookup as in onStageCompleted, with the same exception if the stage's job start was not
    // seen.
    val jobId = stageIdToJobId(stageId)
    val stageAttemptId = taskEnd.stageAttemptId
    val taskInfo = taskEnd.taskInfo
    val taskMetrics = taskEnd.taskMetrics
    val taskType = taskEnd.taskType

    val taskId = taskInfo.taskId
    val executorId = taskInfo.executorId
    val attemptNumber = taskInfo.attemptNumber
    val host = taskInfo.host
    val speculative = taskInfo.speculative
    val status = taskInfo.status

    // The task's launch time is stored in the submissionTime field of TaskVals.
    val submissionTime = taskInfo.launchTime
    val finishTime = taskInfo.finishTime
    val duration = taskInfo.duration

    // Same nanosecond to millisecond conversion as for stages.
    val executorCpuTime = taskMetrics.executorCpuTime / 1000000L
    val executorRunTime = taskMetrics.executorRunTime
    val diskBytesSpilled = taskMetrics.diskBytesSpilled
    val executorDeserializeCpuTime = taskMetrics.executorDeserializeCpuTime / 1000000L
    val executorDeserializeTime = taskMetrics.executorDeserializeTime
    val jvmGCTime = taskMetrics.jvmGCTime
    val memoryBytesSpilled = taskMetrics.memoryBytesSpilled
    val peakExecutionMemory = taskMetrics.peakExecutionMemory
    val resultSerializationTime = taskMetrics.resultSerializationTime
    val resultSize = taskMetrics.resultSize

    val shuffleWriteMetrics = taskMetrics.shuffleWriteMetrics

    val shuffleWriteMetricsRecordsWritten = shuffleWriteMetrics.recordsWritten
    val shuffleWriteMetricsBytesWritten = shuffleWriteMetrics.bytesWritten
    val shuffleWriteMetricsWriteTime = shuffleWriteMetrics.writeTime

    val shuffleReadMetrics = taskMetrics.shuffleReadMetrics
    val shuffleReadMetricsRecordsRead = shuffleReadMetrics.recordsRead
    val shuffleReadMetricsTotalBytesRead = shuffleReadMetrics.totalBytesRead
    val shuffleReadMetricsFetchWaitTime = shuffleReadMetrics.fetchWaitTime

    val inputMetrics = taskMetrics.inputMetrics
    val recordsRead = inputMetrics.recordsRead
    val bytesRead = inputMetrics.bytesRead

    val outputMetrics = taskMetrics.outputMetrics
    // Unlike the stage record, recordsWritten here comes from output metrics, while the
    // accumulator-derived count goes into outputRecord.
    val recordsWritten = outputMetrics.recordsWritten
    val bytesWritten = outputMetrics.bytesWritten

    val accumulableInfoList = taskEnd.taskInfo.accumulables

    // Same lowest-id rule as the stage's recordsWritten, applied to this task's own accumulables.
    // A task without that accumulator gets 0.
    val outputRecord = accumulableInfoList.filter(_.name.get == "number of output rows").map(x => (x.id, x.value.get.asInstanceOf[Long])).sortBy(_._1).map(_._2).lift(0).getOrElse(0L)

    // Positional like StageVals, so the argument order must follow the TaskVals declaration.
    val currentTask = TaskVals(
      jobId,
      stageId,
      stageAttemptId,
      taskType,
      taskId,
      executorId,
      attemptNumber,
      host,
      speculative,
      status,
      submissionTime,
      finishTime,
      duration,
      executorCpuTime,
      executorRunTime,
      diskBytesSpilled,
      executorDeserializeCpuTime,
      executorDeserializeTime,
      jvmGCTime,
      memoryBytesSpilled,
      peakExecutionMemory,
      resultSerializationTime,
      resultSize,
      shuffleWriteMetricsRecordsWritten,
      shuffleWriteMetricsBytesWritten,
      shuffleWriteMetricsWriteTime,
      shuffleReadMetricsRecordsRead,
      shuffleReadMetricsTotalBytesRead,
      shuffleReadMetricsFetchWaitTime,
      recordsRead,
      bytesRead,
      recordsWritten,
      bytesWritten,
      outputRecord
    )
    taskMetricsData += currentTask

  }

}

/**
 * Vars let the listener fill the record in place as application events arrive. The field time
 * holds the end time, not a duration.
 */
case class ApplicationVals(var appId: String, var appName: String, var startTime: Long, var appAttemptId: String, var time: Long)

/**
 * One completed stage attempt, with all times in milliseconds, including the two CPU times after
 * conversion.
 */
case class StageVals(jobId: Int, stageId: Int, name: String, attemptId: Int, submissionTime: Long, completionTime: Long,
                      stageDuration: Long, numTasks: Int, executorRunTime: Long, executorCpuTime: Long,
                      executorDeserializeTime: Long, executorDeserializeCpuTime: Long, resultSerializationTime: Long,
                      jvmGCTime: Long, resultSize: Long, numUpdatedBlockStatuses: Int, diskBytesSpilled: Long,
                      memoryBytesSpilled: Long, peakExecutionMemory: Long, recordsRead: Long, bytesRead: Long,
                      recordsWritten: Long, bytesWritten: Long, shuffleFetchWaitTime: Long, shuffleTotalBytesRead: Long,
                      shuffleTotalBlocksFetched: Long, shuffleLocalBlocksFetched: Long, shuffleRemoteBlocksFetched: Long,
                      shuffleWriteTime: Long, shuffleBytesWritten: Long, shuffleRecordsWritten: Long)

/**
 * One finished task attempt; taskType and status are the strings Spark reports for the task.
 */
case class TaskVals(jobId: Int, stageId: Int, stageAttemptId: Int, taskType: String, taskId: Long, executorId: String,
                     attemptNumber: Int, host: String, speculative: Boolean, status: String, submissionTime: Long,
                     finishTime: Long, duration: Long, executorCpuTime: Long, executorRunTime: Long,
                     diskBytesSpilled: Long, executorDeserializeCpuTime: Long, executorDeserializeTime: Long,
                     jvmGCTime: Long, memoryBytesSpilled: Long, peakExecutionMemory: Long,
                     resultSerializationTime: Long, resultSize: Long, shuffleWriteMetricsRecordsWritten: Long,
                     shuffleWriteMetricsBytesWritten: Long, shuffleWriteMetricsWriteTime: Long,
                     shuffleReadMetricsRecordsRead: Long, shuffleReadMetricsTotalBytesRead: Long,
                     shuffleReadMetricsFetchWaitTime: Long, recordsRead: Long, bytesRead: Long, recordsWritten: Long,
                     bytesWritten: Long, outputRecord: Long)
