/*
 * Runs one readLine of a BufferedReader as a Callable task; setReader must come first.
 */
package com.zenrotro.speedtrap.linereader;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class LineReader implements Callable {
    public static final TimeUnit TIMEOUT_UNIT = TimeUnit.SECONDS;
    private BufferedReader reader = null;

    @Override
    public Object call() throws IOException{
        return readLine();
    }

    public void setReader(BufferedReader reader){
        this.reader = reader;
    }

    public String readLine() throws IOException{
        // With no reader set this returns null, like end of stream.
        return this.reader != null ? this.reader.readLine() : null;
    }
}
