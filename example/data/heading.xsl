<?xml version="1.0" encoding="UTF-8"?>
<!-- Lists the headings of a PSML document, under a title given as a parameter -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:param name="title" select="'Headings'"/>
  <xsl:template match="/">
    <headings title="{$title}">
      <xsl:for-each select="//heading"><heading><xsl:value-of select="."/></heading></xsl:for-each>
    </headings>
  </xsl:template>
</xsl:stylesheet>
