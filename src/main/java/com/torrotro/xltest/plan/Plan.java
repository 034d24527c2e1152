/*
 * Empty marker interface that the plan classes here implement, so composite plans can hold any of
 * them.
 */
package com.torrotro.xltest.plan;

public interface Plan {

}
