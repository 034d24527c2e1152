/*
 * Tag is a configuration item holding a display title, a color and a tagId, and the three-argument
 * constructor derives its id from the tagId. The setters change fields without touching the id.
 * Afterwards, validate is what checks the title, the color and whether the id still matches the
 * tagId.
 */
package com.torrotro.xltest.domain;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

@Metadata(
        description = "Tags can be put on test results, for example to identify common causes.",
        root = Metadata.ConfigurationItemRoot.CONFIGURATION,
        versioned = false
)
public class Tag extends BaseConfigurationItem {

    @Property(required = true, description = "The text used for this tag in the UI.")
    private String title;

    /**
     * validate only checks that color is not blank; nothing in this class enforces the listed
     * color names.
     */
    @Property(description = "The color of this tag in the UI. One of these html colors: dodger-blue, dark-orange, dark-orchid, crimson, lime-green, gold, blanced-almond, light-salmon.", required = false)
    private String color;

    @Property
    private String tagId;

    /**
     * Uses a random UUID string as the tagId.
     */
    public Tag(String color, String title) {
        this(UUID.randomUUID().toString(), color, title);
    }

    public Tag() {
        // Leaves title, color and tagId null, so validate rejects the tag until title and color
        // are set.
        super();
    }

    /**
     * The id is always Configuration/Tags/ followed by the tagId, which is the shape validate
     * checks.
     */
    public Tag(String tagId, String color, String title) {
        this.tagId = tagId;
        this.color = color;
        this.title = title;
        // The id is fixed here, and a later setTagId does not update it. For tagId a1 the id is
        // Configuration/Tags/a1, and setTagId(b2) then makes validate throw.
        this.id = "Configuration/Tags/" + tagId;
    }

    public String getColor() {
        return color;
    }

    public String getTitle() {
        return title;
    }

    public String getTagId() {
        return tagId;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTagId(String tagId) {
        this.tagId = tagId;
    }

    /**
     * Throws IllegalArgumentException for a null or whitespace-only title or color, and for an id
     * that does not end in the tagId.
     */
    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(getTitle()), "title should not be empty");
        Preconditions.checkArgument(StringUtils.isNotBlank(getColor()), "color should not be empty");
        // The check is a suffix test, so tagId c also passes for id Configuration/Tags/abc; a null
        // tagId makes endsWith throw NullPointerException.
        Preconditions.checkArgument(id.endsWith(getTagId()), String.format("the end of id (%s) should be equal to the tagId (%s)", id, getTagId()));
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("color", color)
                .add("title", title)
                .add("tagId", tagId)
                .toString();
    }
}
