/*
 * Role of a team member, stored per entity id by TeamManager.
 */
package com.example.teammanagement.team;

public enum TeamRole {
    MEMBER, EDGE, DESERTER
}
