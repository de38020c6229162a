package gardalin;

/**
 * Copyright strings.
 **/
public interface Copyright
{
    /**
     * The newline escapes split the joined text into three lines.
     */
    public static final String IBM_COPYRIGHT = "Licensed Materials - Property of Exemplar Systems\n" +
                                               "5724-S79 (C) Copyright Exemplar Systems 2008. All Rights Reserved.\n" +
                                               "US Government Users Restricted Rights - Use, duplication or disclosure " +
                                               "restricted by GSA ADP Schedule Contract with Exemplar Systems.";
    public static final String IBM_COPYRIGHT_SHORT = "(C) Copyright Exemplar Systems 2008.";
}
