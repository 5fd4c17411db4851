<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:template match="/*">
		<xsl:copy>
			<xsl:copy-of select="@*"/>
			<xsl:attribute name="via">previous</xsl:attribute>
			<xsl:copy-of select="node()"/>
		</xsl:copy>
	</xsl:template>
</xsl:stylesheet>
