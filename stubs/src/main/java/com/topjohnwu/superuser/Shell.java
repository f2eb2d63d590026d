// Stand-in for the libsu root-shell library. The tablet's root shell is part of the device, so
// nothing is ever run here: executed commands are recorded in COMMANDS, their output comes from
// OUTPUTS, and root access is whatever ROOT says.
package com.topjohnwu.superuser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Shell {

    public static final int FLAG_REDIRECT_STDERR = 8;

    /** Every command of every executed job, in order. */
    public static final List<String> COMMANDS = Collections.synchronizedList(new ArrayList<>());
    /** The output lines a run gives for an exact command; other commands print nothing. */
    public static final Map<String, List<String>> OUTPUTS = new ConcurrentHashMap<>();
    /** Whether root access is granted. */
    public static volatile boolean ROOT = false;

    private Shell() {
    }

    public static Job su(String... commands) {
        return new Job(commands);
    }

    public static boolean rootAccess() {
        return ROOT;
    }

    /** Accepted; there is no shell to build. */
    public static void setDefaultBuilder(Builder builder) {
    }

    public static final class Job {

        private final String[] commands;

        private Job(String[] commands) {
            this.commands = commands.clone();
        }

        public Result exec() {
            List<String> out = new ArrayList<>();
            for (String command : commands) {
                COMMANDS.add(command);
                out.addAll(OUTPUTS.getOrDefault(command, List.of()));
            }
            return new Result(out);
        }
    }

    public static final class Result {

        private final List<String> out;

        private Result(List<String> out) {
            this.out = out;
        }

        public List<String> getOut() {
            return out;
        }
    }

    /** Its settings are accepted but have no effect. */
    public static final class Builder {

        private Builder() {
        }

        public static Builder create() {
            return new Builder();
        }

        public Builder setFlags(int flags) {
            return this;
        }

        public Builder setTimeout(long seconds) {
            return this;
        }
    }
}
