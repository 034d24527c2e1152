# Script of xlt.ExecutableTestSpecification: runs the resolved command line on the host of the
# specification, in its working directory, through the host's connection (this machine, a Jenkins
# job), for at most the specification's timeout in minutes. The specification imports the results
# after it.
# Bound by ExecutableTestSpecification: self, testRunId, resolvedCommandLine, parameters, testTool,
# executorService, eventHandler (which adds the name of the specification), resultHolder.
from java.io import BufferedReader, InputStreamReader
from java.util import HashMap
from java.util.concurrent import Callable, TimeUnit
from org.slf4j import LoggerFactory

from com.torrotro.xltest.domain import Event

log = LoggerFactory.getLogger("xlt.ExecutableTestSpecification")


class LogLines(Callable):
    """Logs an output stream of the command line by line until it ends."""

    def __init__(self, stream):
        self.stream = stream

    def call(self):
        reader = BufferedReader(InputStreamReader(self.stream))
        line = reader.readLine()
        while line is not None:
            log.info(line)
            line = reader.readLine()
        reader.close()


class Timeout(Callable):
    """Ends the command when it runs longer than the timeout."""

    def __init__(self, process, minutes):
        self.process = process
        self.minutes = minutes

    def call(self):
        TimeUnit.MINUTES.sleep(self.minutes)
        log.warn("%s ran longer than %d minutes and is ended" % (resolvedCommandLine, self.minutes))
        self.process.destroy()


def send(event_type, properties):
    eventHandler.onReceive(Event(testRunId, event_type, properties))


connection = self.host.getConnection()
try:
    if self.workingDirectory:
        connection.setWorkingDirectory(connection.getFile(self.workingDirectory))
    started = HashMap()
    started.put("commandLine", resolvedCommandLine)
    send(Event.EXECUTION_STARTED, started)
    finished = HashMap()
    try:
        process = connection.startProcess(self.getCmdLine(resolvedCommandLine))
        executorService.submit(LogLines(process.getStdout()))
        executorService.submit(LogLines(process.getStderr()))
        timeout = executorService.submit(Timeout(process, self.timeout))
        try:
            exitCode = process.waitFor()
        except:
            # cancelled: the command ends with the run
            process.destroy()
            raise
        finally:
            timeout.cancel(True)
        log.info("%s exited with %d" % (resolvedCommandLine, exitCode))
        finished.put("exitCode", exitCode)
    finally:
        send(Event.EXECUTION_FINISHED, finished)
finally:
    connection.close()
