/*
 * Finds column names that repeat, ignoring case, in a list of SQLNames and reports each repeat to
 * an ISQLColumnTableListener. Either constructor groups names under their lower-cased text;
 * validate then walks the groups.
 */
package com.torvirix.filerunner.sql.edit;

import com.torvirix.filerunner.core.StringUtils;
import com.torvirix.filerunner.sql.transform.expression.SQLName;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.antlr.v4.runtime.Token;

public class ColumnListCheck
{

    /**
     * Maps a lower-cased name to every SQLName with that name, in input order; empty names are
     * skipped.
     */
    private final Map<String, List<SQLName>> map = new ConcurrentHashMap<>();

    public ColumnListCheck(List<SQLName> names)
    {
        for (int i = 0; i < names.size(); i++)
        {
            SQLName sn = names.get(i);
            if (StringUtils.isNotEmpty(sn.getName()))
            {
                map.computeIfAbsent(sn.getName().toLowerCase(), f -> new ArrayList<>()).add(sn);
            }
        }
    }

    public ColumnListCheck(Stream<SQLName> names)
    {
        // This constructor also filters out null entries.
        names.filter(n -> n != null && StringUtils.isNotEmpty(n.getName()))
                .forEachOrdered(n -> map.computeIfAbsent(n.getName().toLowerCase(), f -> new ArrayList<>()).add(n));
    }

    public void validate(ISQLColumnTableListener listener)
    {
        for (String key : map.keySet())
        {
            List<SQLName> names = map.get(key);
            // The size check skips groups with a single entry. For Id, ID and name, group "id"
            // holds two entries and gives two messages; the flag is true only for i == 0. Entries
            // without a start token get no message.
            for (int i = 0; names.size() > 1 && i < names.size(); i++)
            {
                SQLName n = names.get(i);
                if (n.getStartToken().isPresent())
                {
                    listener.acceptMessage((Token) n.getStartToken().get(), "Duplicate column: " + n.getName(), i == 0);
                }
            }
        }
    }

}
