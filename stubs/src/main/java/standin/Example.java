package standin; public class Example { public static void main(String[] a){ System.out.println("x"); } }
