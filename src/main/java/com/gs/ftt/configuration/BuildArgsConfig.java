/*
 * Turns the parsed application arguments into one space-separated command-line string, translating
 * each argument key through the map held by AppLiquibaseArgumentConfig.
 */
package com.gs.ftt.configuration;

import com.gs.ftt.AppArgs;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Component
public class BuildArgsConfig {

    private final AppArgs appArgs;
    private final AppLiquibaseArgumentConfig liquibaseArgumentConfig;

    public BuildArgsConfig(AppArgs appArgs, AppLiquibaseArgumentConfig liquibaseArgumentConfig) {
        this.appArgs = appArgs;
        this.liquibaseArgumentConfig = liquibaseArgumentConfig;
    }

    /**
     * Reads the static ConfigValues.PROFILE and SCENARIO, so ConfigValues must be initialized
     * first. A DBA or SCH profile with no SCENARIO argument gets the derived scenario appended
     * last.
     */
    public StringBuilder buildArgsParameter() {

        StringBuilder args = new StringBuilder();

        appArgs.getArgsValues().forEach(arg -> {
            // PROFILE is looked up by its upper-cased value rather than by its key, and is
            // appended alone, with no '=value'.
            if ("PROFILE".equals(arg)) {
                String profile = appArgs.getArgValue(arg);
                args.append(liquibaseArgumentConfig.getArgument().get(profile.toUpperCase())).append(" ");
            } else {
                args.append(buildArgument(arg));
            }
        });

        if ((ConfigValues.PROFILE.equalsIgnoreCase("DBA") || ConfigValues.PROFILE.equalsIgnoreCase("SCH"))
                && appArgs.getArgValue("SCENARIO") == null) {

            args.append("-D test-scenario=").append(ConfigValues.SCENARIO);
        }
        return args;
    }

    private String buildArgument(String arg) {

        StringBuilder args = new StringBuilder();

        // Keys absent from the map add an empty string, so such arguments are left out; a key
        // mapped to X with value v yields 'X=v '.
        if (liquibaseArgumentConfig.getArgument().get(arg) != null) {

            args.append(liquibaseArgumentConfig.getArgument()
                            .get(arg)).append("=")
                    .append(appArgs.getArgValue(arg)).append(" ");
        }


        return args.toString();
    }
}
