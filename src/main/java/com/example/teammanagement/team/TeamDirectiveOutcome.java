/*
 * Result of turning a strongpoint lease into a team directive.
 */
package com.example.teammanagement.team;

public enum TeamDirectiveOutcome {
    ACCEPTED, NO_CHANGE, REJECTED
}
