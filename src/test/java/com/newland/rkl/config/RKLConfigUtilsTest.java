package com.newland.rkl.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.newland.rkl.exception.RKLException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RKLConfigUtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String file(String content) throws Exception {
        File f = folder.newFile();
        Files.write(f.toPath(), content.getBytes("UTF-8"));
        return f.getPath();
    }

    private static RKLException assertFailsWith(int code, String path) {
        try {
            RKLConfigUtils.getInstance().readConfig(path);
        } catch (RKLException e) {
            assertEquals(code, e.getCode());
            return e;
        }
        throw new AssertionError("no RKLException for " + path);
    }

    @Test
    public void readsConfigFromJsonFile() throws Exception {
        RKLConfig config = RKLConfigUtils.getInstance().readConfig(file(
                "{\"URL\": \"10.1.2.3\",\n \"PORT\": 9001,\n \"LOCATION_TYPE\": \"GPS\",\n"
                        + " \"PROTOCAL_TYPE\": \"NLRKIV2\", \"KDH_ENC_ID\": 3}\n"));
        assertEquals("10.1.2.3", config.getURL());
        assertEquals(9001, config.getPORT());
        assertEquals(LocationType.GPS, LocationType.valueOf(config.getLOCATION_TYPE()));
        assertEquals("NLRKIV2", config.getPROTOCAL_TYPE());
        assertEquals(3, config.getKDH_ENC_ID());
    }

    @Test
    public void emptyPathIs101MissingOrBrokenFileIs102() throws Exception {
        assertFailsWith(101, "");
        assertFailsWith(102, new File(folder.getRoot(), "absent.json").getPath());
        assertNotNull(assertFailsWith(102, file("{\"PORT\": ")).getCause());
    }
}
