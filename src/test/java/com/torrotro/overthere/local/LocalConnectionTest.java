package com.torrotro.overthere.local;

import com.google.common.io.ByteStreams;
import com.google.common.io.Files;
import com.torrotro.overthere.CmdLine;
import com.torrotro.overthere.ConnectionOptions;
import com.torrotro.overthere.Overthere;
import com.torrotro.overthere.OverthereConnection;
import com.torrotro.overthere.OverthereFile;
import com.torrotro.overthere.OverthereProcess;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;

public class LocalConnectionTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void copiesResultTreeAndRunsCommandLineInWorkingDirectory() throws Exception {
        File results = tmp.newFolder("results");
        Files.createParentDirs(new File(results, "sub/x"));
        Files.write("passed", new File(results, "sub/report one.json"), UTF_8);

        OverthereConnection connection = Overthere.getConnection("local", new ConnectionOptions());
        OverthereFile copy = connection.getFile(tmp.getRoot().getPath() + "/copy");
        connection.getFile(results.getPath()).copyTo(copy);

        connection.setWorkingDirectory(copy);
        OverthereProcess process = connection.startProcess(CmdLine.build("cat", "sub/report one.json"));
        String out = new String(ByteStreams.toByteArray(process.getStdout()), UTF_8);

        assertEquals(0, process.waitFor());
        assertEquals("passed", out);
        assertEquals(1, copy.getFile("sub").listFiles().size());
    }
}
