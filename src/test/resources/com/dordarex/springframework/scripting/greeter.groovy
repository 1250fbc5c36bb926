sayHello_String = { String name -> "Hello " + name }
refuse_String = { String why -> new IOException("refused: " + why) }
count_StringArray = { String[] names -> names.length }
