/*
 * Thrown by SpeedCamera limit methods when no policy is set.
 */
package com.zenrotro.speedtrap;

public class MissingPolicyException extends Exception
{

}
