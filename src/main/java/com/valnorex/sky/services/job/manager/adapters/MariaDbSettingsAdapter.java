/*
 * Exposes two named flags from the settings table through the settings port. Both go through one
 * private lookup, which turns any database failure into a GceConfigurationException naming the
 * flag.
 */
package com.valnorex.sky.services.job.manager.adapters;

import com.valnorex.sky.services.job.manager.GceConfigurationException;
import com.valnorex.sky.services.job.manager.ports.settings.SettingsPort;

import java.util.List;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Reads the flags of the settings table on each call, so a change takes effect at once. A flag
 * without a row is off.
 */
@Component
public class MariaDbSettingsAdapter implements SettingsPort {

    /**
     * Row names matched against the name column of the settings table; the tests use the same
     * values when they switch maintenance mode on and off with SQL.
     */
    static final String MAINTENANCE_MODE = "maintenance_mode";
    static final String SIGNING_REQUIRED = "signing_required";

    private final NamedParameterJdbcTemplate jdbc;

    public MariaDbSettingsAdapter(NamedParameterJdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    private boolean isEnabled(String name) throws GceConfigurationException {
        try {
            List<Boolean> enabled = jdbc.queryForList("SELECT enabled FROM settings WHERE name = :name",
                    new MapSqlParameterSource("name", name), Boolean.class);
            // An empty result gives false. If a name has several rows, only the first row returned
            // is read.
            return !enabled.isEmpty() && enabled.get(0);
        } catch (DataAccessException e) {
            // Every DataAccessException becomes the checked configuration exception with the flag
            // name in its message, so a caller sees an unreadable flag as a configuration error
            // rather than as off.
            throw new GceConfigurationException("Could not read the setting " + name, e);
        }
    }

    @Override
    public boolean isSigningRequired() throws GceConfigurationException {
        return isEnabled(SIGNING_REQUIRED);
    }

    @Override
    public boolean isInMaintenanceMode() throws GceConfigurationException {
        return isEnabled(MAINTENANCE_MODE);
    }
}
